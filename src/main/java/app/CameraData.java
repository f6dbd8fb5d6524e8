/*
 * Renders a scrollbar whose thumb length is the visible share of the content and whose position
 * maps a clamped scroll offset onto the free part of the track. The thumb image is static and
 * shared, loaded by loadThumb from a Colors sprite. Each instance is set up with setBounds
 * followed by setRange and moved with scroll or setPosition. Vertical bars tile the thumb down a
 * filled track, while other orientations tile it sideways inside a clip.
 */
package app;

import app.galaxy.BoardData;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollbar renderer with a tiled thumb image.
 *
 * <p>Draws a track with a thumb indicator, vertically or horizontally.
 * Supports scrolling by an amount and direct position setting.</p>
 *
 */
public final class CameraData
{

    /**
     * Scroll offset, kept between 0 and range by setOffset.
     */
    private int offset;
    /**
     * contentSize - visibleSize; zero or less makes the bar inactive.
     */
    private int range;
    private int x;
    private int y;
    private int height;
    public static Image thumb;
    public static int thumbWidth;
    /**
     * Shortest thumb length allowed, 15 pixels once loadThumb has run.
     */
    public static int minThumb;
    /**
     * Height of one thumb tile, capped at the track size.
     */
    private int thumbImageHeight;
    /**
     * Screen coordinate where the thumb starts along the track.
     */
    private int drawOffset;
    private int baseOffset;
    /**
     * Track length the thumb can travel: trackSize minus thumbLength.
     */
    private int thumbTravel;
    private int thumbLength;
    private int trackSize;
    /**
     * Visible amount and total content size from setRange; scroll scales by their ratio.
     */
    private int visibleSize;
    private int contentSize;
    private boolean active;
    private int orientation;
    public static final int VERTICAL = 2;

    static
    {
        Static.regClass(15);
        cinitclone();
    }

    /**
     * Creates a vertical scrollbar.
     */
    public CameraData()
    {
        this(VERTICAL);
    }

    /**
     * Creates a scrollbar with the specified orientation.
     *
     * @param orientation VERTICAL or any other value for horizontal
     */
    public CameraData(int orientation)
    {
        this.orientation = orientation;
        // Starting values only; the bar stays inactive and draws nothing until setRange runs.
        visibleSize = 300;
        contentSize = 500;
    }

    /**
     * Loads or reloads the thumb image and its sizes.
     *
     * @param force not used
     */
    public static void loadThumb(boolean force)
    {
        // Must run before any instance calls setRange or draw, because both use the shared thumb
        // image; Colors.loadPalette calls it on every skin load.
        thumb = Colors.getImage(Colors.idxScrollThumb);
        thumbWidth =  thumb.getWidth();
        minThumb = 15;
    }

    public static int getThumbWidth()
    {
        return thumbWidth;
    }//accessor

    /**
     * Sets the scrollbar track position and size.
     *
     * @param x track x position
     * @param y track y position
     * @param h track length
     */
    public final void setBounds(int x, int y, int h)
    {
        // Call this before setRange, because the track length set here feeds the thumb size. The
        // offset is kept, but drawOffset returns to the track start until the next scroll or
        // setPosition.
        this.x = x;
        this.y = y;
        this.height = h;
        trackSize =  this.height;
        if(orientation == VERTICAL)
            baseOffset = this.y;
        else
            baseOffset = this.x;
        drawOffset = baseOffset;
    }

    /**
     * Sets the scrollbar range (visible amount and total content size).
     *
     * <p>Computes thumb size as a fraction of the total range.
     * If visible >= total, the scrollbar becomes inactive.</p>
     *
     * @param visible visible amount
     * @param total total content size
     */
    public final void setRange(int visible, int total)
    {
        visibleSize = visible;
        contentSize = total;
        range = contentSize - visibleSize;
        if(range <= 0)
        {
            active = false;
            return;
        }
        else
            active = true;
        // The thumb takes the visible share of the track, clamped between minThumb and trackSize.
        // For a 100-pixel track with visible 300 and total 500: range 200, thumb 60, free track 40.
        thumbLength = (trackSize * visibleSize) / contentSize;
        if(thumbLength < minThumb)
            thumbLength = minThumb;
        thumbImageHeight = thumb.getHeight();
        if(thumbImageHeight > trackSize)
            thumbImageHeight = trackSize;
        if(thumbLength > trackSize)
            thumbLength = trackSize;
        thumbTravel = trackSize - thumbLength;
    }

    /**
     * Clamps the offset to 0..range and maps it onto the free track; with range 200 and free track
     * 40, an offset of 100 puts the thumb 20 pixels past the start.
     */
    private int setOffset(int newOffset)
    {
        offset = newOffset;
        if(offset < 0)
            this.offset = 0;
        if(this.offset > this.range)
            this.offset = this.range;
        if(range != 0)
            drawOffset =
                    baseOffset + (thumbTravel * offset / range);
        return offset;
    }

    /**
     * Scrolls the view by the specified amount.
     *
     * @param amount the scroll amount
     * @param scale  if true, scales the amount by the range ratio
     * @return 1 if the position changed, 0 if unchanged
     */
    public final int scroll(int amount, boolean scale)
    {
        if(active == false)
            return 0;
        if(scale)
        {
            // Scaling multiplies by total/visible, so with 300 of 500 visible, an amount of 3 becomes 5.
            amount *= contentSize;
            amount /= visibleSize;
        }
        int oldOffset = offset;
        this.setOffset(offset + amount);
        // Returns 1 only when the clamped offset actually moved, so a scroll pinned at either end
        // returns 0.
        if(this.offset != oldOffset)
            return 1;
        return 0;
    }

    /**
     * Returns the current scroll position (negated for display).
     *
     * @return the scroll position
     */
    public final int getScrollPosition()
    {
        return -offset;
    }//accessor

    /**
     * Directly sets the scroll position.
     *
     * @param point the new position
     */
    public final void setPosition(int point)
    {
        this.setOffset(point);
    }

    /**
     * Renders the scrollbar track and thumb.
     *
     * <p>Draws the track frame and tiles the thumb image
     * inside a clip covering the thumb area.</p>
     *
     * @param g the Graphics context to render into
     */
    public final void draw(Graphics g)
    {
        if(active == false)
            return;
        // The clip is saved before it is narrowed to the thumb area, which cuts off the last tile
        // where it overruns, and restored afterwards.
        BoardData.saveClip(g);
        if(orientation == VERTICAL)
        {
            // Vertical: the track is filled with colorAccent and thumb tiles are drawn downward
            // every thumbImageHeight pixels.
            HitTest.fillRect(g, x, y, thumbWidth, height,
                    Colors.colorAccent);
            BoardData.setClip(g, x, drawOffset, thumbWidth, thumbLength);
            for (int pos = drawOffset; pos < drawOffset + thumbLength;
                    pos += thumbImageHeight)
                g.drawImage(thumb, x, pos, 0);
        }
        else
        {
            // Horizontal: the track is outlined, height serves as the track's length along x, and
            // each thumb tile is drawn with transform 5, stepped along x by thumbImageHeight.
            HitTest.drawRect(g, x, y, height,
                    thumbWidth, Colors.colorAccent);
            BoardData.setClip(g, drawOffset, y, thumbLength, thumbWidth);
            for (int pos = drawOffset; pos < drawOffset + thumbLength;
                    pos += thumbImageHeight)
                BoardData.drawTransformed(g, thumb, pos, y, 5, 0);
        }
        BoardData.restoreClip(g);
    }

    /**
     * Returns the remaining scrollable range.
     *
     * @return range minus current offset
     */
    public final int getRemaining()
    {
        return range - offset;
    }//accessor

    /**
     * Returns the current scroll offset value.
     *
     * @return the offset
     */
    public final int getOffsetValue()
    {
        return offset;
    }//accessor

    public static int getThumbWidthCached()
    {
        return thumbWidth;
    }//accessor

    public static void cinitclone()
    {
    }

}
