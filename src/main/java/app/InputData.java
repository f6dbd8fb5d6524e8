/*
 * Draws a loading progress bar whose rectangle and style come from per-resolution tables, shifted
 * to centre on the actual screen. A caller runs layout once, then calls advance for each loaded
 * item until finish, while draw fills the completed share with one-pixel lines from a fixed RGB
 * table. The tables are static and shared; progress, bounds and style belong to each instance.
 */
package app;

import app.galaxy.GalaxyCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Smooth progress bar for loading screens.
 *
 * <p>Automatically positions itself relative to screen dimensions.
 * Uses color tables for gradient rendering.</p>
 *
 * @see #advance(int)
 * @see #draw(javax.microedition.lcdui.Graphics)
 *
 */
public final class InputData
{

    /**
     * Current progress; advance and draw both clamp it to maxProgress.
     */
    private int progress;
    /**
     * Progress that fills the whole bar; 100 until layout sets it to 214.
     */
    private int maxProgress = 100;
    /**
     * Bar rectangle (x, y, width, height), set by layout.
     */
    private final HitTest bounds = new HitTest();
    private static int[] colorsR;
    private static int[] colorsG;
    private static int[] colorsB;
    private static int[] barXs;
    private static int[] barYs;
    private static int[] barWidths;
    private static int[] barHeights;
    /**
     * Points to the barHeights array, so each resolution's style number equals its bar height.
     */
    public static int[] styles;
    private int style;//barStyle[]
    public static int barCount;
    /**
     * Set by finish; after that, advance does nothing.
     */
    private boolean finished;

    static
    {
        Static.regClass(14);
        cinitclone();
    }

    /**
     * Calculates bar position and size for the current screen.
     *
     * <p>Looks up the layout for the reference resolution from built-in arrays
     * and shifts it by half the difference to the actual screen size.</p>
     *
     * @param w the reference width
     * @param h the reference height
     */
    public final void layout(int w, int h)
    {
        // The lookup key is always "240x320", which is entry 8 of the table. On a 240x320 screen
        // with w 240 and h 320, the bar sits at x 24, y 307 with width 192, height 4 and style 4.
        try
        {
            String[] resolutions =
            new String[] {"128x160", "128x220", "132x176", "176x208",
            "176x220", "208x208", "208x320", "220x176", "240x320",
            "240x400", "240x480", "320x240", "320x480", "352x416",
            "360x480", "360x640", "480x320", "480x360", "480x800",
            "640x320", "800x352"};

            int screenW = GalaxyCanvas.screenWidth;
            int screenH = GalaxyCanvas.screenHeight;

            String resolutionKey = "240" + "x320";

            if(resolutionKey.equals("480x640"))
            {
                resolutionKey = "360x640";
                w = 360;
                h = 640;
            } else if(resolutionKey.equals("640x480"))
            {
                resolutionKey = "360x480";
                w = 360;
                h = 480;
            }

            int resolution = 0;
            for(int i = 0; i < resolutions.length; i++)
            {
                if(resolutionKey.equals(resolutions[i]))
                {
                    resolution = i;
                break;
                }
            }

            // Half the gap between the actual screen and the reference size is added to the
            // position; a 320-pixel-wide screen with w 240 moves the bar 40 pixels right.
            int deltaw = screenW - w;
            int deltah = screenH - h;

            int barX = deltaw / 2 + barXs[resolution];
            int barY = barYs[resolution] + deltah / 2;

            // Moves the bar up when its bottom would pass the screen height, so it ends above the
            // bottom edge.
            if(barY + barHeights[resolution] > screenH)
                barY = screenH
                        - barHeights[resolution]
                        - 1;
            bounds.setBounds(barX,barY,
                    barWidths[resolution],
                    barHeights[resolution]);
            style = styles[resolution];
            progress = 0;
            // Progress restarts from zero and needs 214 steps to fill the bar.
            maxProgress = 214;

        }
        catch(Exception e)
        {
        }
    }

    public final int getMaxProgress()
    {
        return maxProgress;
    }//accessor

    public final void setProgress(int value)
    {
        progress = value;
        if (value > maxProgress)
            value = maxProgress;
    }

    public final int getProgress()
    {
        return progress;
    }//accessor

    /**
     * Advances the bar by one unit.
     *
     * <p>Caps at maximum. After {@link #finish()} was called,
     * further calls are ignored.</p>
     *
     * @param amount not used; the bar always advances by one unit
     */
    public final void advance(int amount)
    {
        if(finished == true)
            return;
        progress++;
        if(progress > maxProgress)
            progress = maxProgress;
        GalaxyCanvas.requestRepaint();
    }

    /**
     * Marks the bar as finished — all future advances are ignored.
     */
    public final void finish()
    {
        finished = true;
    }

    /**
     * Draws the loading bar at its computed position.
     *
     * <p>Uses the color table rows matching the bar style.
     * Draws colored lines for the portion completed.</p>
     *
     * @param g the Graphics context to render into
     */
    public final void draw(final Graphics g)
    {
        // setProgress stores its argument as given, so the value is clamped here before use.
        if(progress > maxProgress)
            progress = maxProgress;
        final int left = bounds.getX();
        final int top = bounds.getY();
        final int barWidth = bounds.getWidth();
        final int barHeight = bounds.getHeight();
        int fillEnd;
        // Style 2 has no frame and fills from the left edge. For example, with x 24, width 192 and
        // progress 107 of 214, the fill ends at 24 + 192 * 107 / 214 = 120.
        if(style == 2)
        {
            fillEnd = left;
            fillEnd += (barWidth * progress) / maxProgress;
            g.setColor(colorsR[0],
                    colorsG[0],
                    colorsB[0]);
            g.fillRect(left, top, barWidth, barHeight);
            g.setColor(colorsR[2],
                    colorsG[2],
                    colorsB[2]);
            g.drawLine(left, top, fillEnd, top);
            g.setColor(colorsR[3],
                    colorsG[3],
                    colorsB[3]);
            g.drawLine(left, top + 1, fillEnd, top + 1);
        }
        else if(style == 4)
        {
            // Style 4 keeps a one-pixel margin. With x 24, width 192 and progress 107 of 214, the
            // fill ends at 24 + 1 + 190 * 107 / 214 = 120 and covers rows 1 and 2.
            g.setColor(colorsR[0],
                    colorsG[0],
                    colorsB[0]);
            g.fillRect(left, top, barWidth, barHeight);
            fillEnd = left;
            fillEnd += 1 + ((barWidth - 2) * progress / maxProgress);
            g.setColor(colorsR[2],
                    colorsG[2],
                    colorsB[2]);
            g.drawLine(left + 1, top + 1, fillEnd,
                    top + 1);
            g.setColor(colorsR[3],
                    colorsG[3],
                    colorsB[3]);
            g.drawLine(left + 1, top + 2, fillEnd,
                    top + 2);
        }
        else if(style == 8)
        {
            // Styles 8 and 11 outline the bar in color 1 and fill from a two-pixel inset, one line
            // per row from row 2, each in the color with the same index; style 11 goes up to row
            // 8, the last entry of the nine-entry tables.
            g.setColor(colorsR[0],
                    colorsG[0],
                    colorsB[0]);
            g.fillRect(left, top, barWidth, barHeight);
            g.setColor(colorsR[1],
                    colorsG[1],
                    colorsB[1]);
            g.drawRect(left, top, barWidth,
                    barHeight - 1);
            fillEnd = left;
            fillEnd += 2 + ((barWidth - 4) * progress / maxProgress);
            for(int row = 2; row < 6; row++)
            {
                g.setColor(colorsR[row],
                        colorsG[row],
                        colorsB[row]);
                g.drawLine(left + 2, top + row, fillEnd,
                        top + row);
            }
        }
        else if(style == 11)
        {
            g.setColor(colorsR[0],
                    colorsG[0],
                    colorsB[0]);
            g.fillRect(left, top, barWidth, barHeight);
            g.setColor(colorsR[1],
                    colorsG[1],
                    colorsB[1]);
            g.drawRect(left, top, barWidth,
                    barHeight - 1);
            fillEnd = left;
            fillEnd += 2 + ((barWidth - 4) * progress / maxProgress);
            for(int row = 2; row < 9; row++)
            {
                g.setColor(colorsR[row],
                        colorsG[row],
                        colorsB[row]);
                g.drawLine(left + 2, top + row, fillEnd,
                        top + row);
            }
        }
    }

    /**
     * Initializes the color tables and the per-resolution bar layouts.
     */
    public static void cinitclone()
    {
        // Nine colors indexed by row: 0 is the background fill, 1 the outline, and 2 onward the
        // fill lines.
        colorsR = new int[] {13, 1, 0, 0, 0, 0, 1, 1, 1};
        colorsG = new int[] {0, 16, 154, 140, 120, 97, 73, 50, 30};
        colorsB = new int[] {76, 197, 255, 249, 241, 231, 221, 211, 203};
        // Parallel to the resolution list in layout: barXs gives the x offset, barYs the y
        // offset, barWidths the bar width and barHeights the bar height.
        barXs =  new int[] {12, 12, 12, 25, 21, 41, 20, 54, 24, 24, 24, 88, 30, 50, 80, 35, 144, 140, 66, 360, 400};
        barYs = new int[] {154, 205, 169, 200, 212, 201, 298, 169, 307, 373, 413, 230, 450, 398, 460, 576, 307, 343, 728, 272, 300};
        barWidths = new int[] {104, 104, 108, 126, 134, 126, 168, 112, 192, 192, 192, 144, 258, 252, 200, 290, 192, 210, 348, 254, 348};
        barHeights = new int[] {2, 8, 2, 2, 2, 2, 11, 2, 4, 11, 11, 4, 11, 8, 8, 11, 4, 8, 11, 11 ,11};
        styles = barHeights;
    }

}
