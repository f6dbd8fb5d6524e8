/*
 * Animates a field of falling particles in one of two modes: mode 1 draws swaying 2×2 squares that
 * build up piles along the bottom edge, and mode 2 draws short slanted lines. Per-particle state
 * lives in parallel static arrays indexed by particle, so every instance shares it. setMode
 * allocates the arrays and the first batch, update advances positions, wind and piles on each
 * tick, paintBack draws the background layer, and paint draws the foreground layer plus the piles.
 * With mode 0, update, paint and paintBack return without doing anything.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;
import app.galaxy.Midlet;

import javax.microedition.lcdui.Graphics;

public final class ParticleField
{

    /**
     * Stays -1 until the first setMode; release sets it to 0, which means no animation.
     */
    private int mode = -1;
    private int top;
    private int width;
    private int height;
    private long lastSpawn;
    /**
     * Milliseconds; while count is below capacity, at most one new batch joins per interval.
     */
    private long spawnInterval = 500;
    // Half sine wave scaled by 1000, used for the sideways sway of mode 1 particles
    private static int[] sineTable;
    /**
     * Parallel per-particle arrays of length capacity, of which only indices below count are live.
     * A particle's drawn y is yPos + age × speed / 100, so speed is in hundredths of a pixel per
     * update.
     */
    public static boolean[] inBackground;
    public static int[] xPos;
    public static int[] yPos;
    public static int[] velocity;
    public static int[] speed;
    public static int[] age;
    public static int[] phase;
    public static int[] scale;
    public static int count;
    public static int capacity;
    /**
     * Target horizontal velocity; each particle's velocity moves one step toward it on every
     * update.
     */
    public static int windDir;
    public static long lastWindChange;
    public static long windDuration;
    // Accumulated height per 3-pixel column at the bottom edge (mode 1)
    public static int[] pileHeights;
    /**
     * Cumulative percent thresholds for choosing a wind bucket; the trailing 300 stops the search
     * loop in update, and windLevels gives each bucket's strength.
     */
    private static int[] windSteps;
    private static int[] windLevels;
    private int batchSize = 0;

    static
    {
        Static.regClass(4);
        cinitclone();
    }

    public final void setBounds(int left, int top, int width, int height)
    {
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Because release runs first and leaves mode at 0, the early return fires only for mode 0. Any
     * nonzero mode, even the current one, reallocates the arrays and spawns a fresh first batch.
     */
    public final void setMode(int mode)
    {
        release();
        if(this.mode == mode)
        {
            return;
        }
        this.mode = mode;
        if(mode == 1 || mode == 2)
        {
            if(xPos == null)
            {
                // One particle per 3 pixels of width, but 80 when that is under 40: width 240
                // gives 80, width 90 gives 80, width 360 gives 120.
                if((capacity = Midlet.game.getWidth() / 3) < 40)
                {
                    capacity = 80;
                }
                GalaxyCanvas.refreshScreenSize();
                count = capacity;
                xPos = new int[capacity];
                yPos = new int[capacity];
                velocity = new int[capacity];
                speed = new int[capacity];
                phase = new int[capacity];
                age = new int[capacity];
                scale = new int[capacity];
                inBackground = new boolean[capacity];
                // Two spare pile slots beyond capacity. batchSize is a fifth of capacity, so 16
                // for a capacity of 80.
                pileHeights = new int[capacity + 2];
                batchSize = capacity / 5;
                count = 0;
                spawnBatch();
            }
            // A zero change time makes the first update choose a new wind at once.
            lastWindChange = 0L;
        }
    }

    /**
     * Reinitializes the current mode, rebuilding the arrays and restarting the spawning.
     */
    public final void restart()
    {
        int mode = this.mode;
        this.mode = 0;
        setMode(mode);
    }

    /**
     * clearPiles runs while mode is still 1 or 2, before the arrays are dropped.
     */
    public final void release()
    {
        clearPiles();
        xPos = null;
        yPos = null;
        velocity = null;
        speed = null;
        phase = null;
        age = null;
        scale = null;
        inBackground = null;
        pileHeights = null;
        mode = 0;
    }

    public final void clearPiles()
    {
        if(mode == 1 || mode == 2)
        {
            if(pileHeights != null)
            {
                for(int i = 0; i < pileHeights.length; i++)
                {
                    pileHeights[i] = 0;
                }

            }
        }
    }

    public final void paint(Graphics g)
    {
        if(mode == 0)
        {
            return;
        }
        drawParticles(g, false, mode);
        if(mode == 1)
        {
            // Each pile slot covers three pixel columns starting at x = idx × 3, and its stored
            // height is divided by 3 to get pixels. The outer columns sit halfway toward the
            // neighbour's height: h 10 with a left neighbour of 4 gives hLeft = 10 + (4 - 10) / 2
            // = 7.
            int baseline = top + height;
            g.setColor(16711422);
            for(int idx = 0; idx < pileHeights.length; idx++)
            {
                if(pileHeights[idx] > 0)
                {
                    int h = pileHeights[idx] / 3;
                    int hRight = h;
                    int hLeft = h;
                    if(idx > 0)
                    {
                        hLeft = h + ((pileHeights[idx - 1] / 3) - h) / 2;
                    }
                    if(idx < pileHeights.length - 1)
                    {
                        hRight = h + ((pileHeights[idx + 1] / 3) - h) / 2;
                    }
                    g.drawLine(idx * 3, baseline, idx * 3, baseline - hLeft);
                    // Caps the middle column at one pixel above the taller outer column, so a lone
                    // tall slot does not draw as a spike.
                    if(h > Math.max(hRight, hLeft) + 1)
                    {
                        h = Math.max(hRight, hLeft) + 1;
                    }
                    g.drawLine((idx * 3) + 1, baseline, (idx * 3) + 1, baseline - h);
                    g.drawLine((idx * 3) + 2, baseline, (idx * 3) + 2, baseline - hRight);
                }
            }

        }
    }

    public final void paintBack(Graphics g)
    {
        if(mode == 0)
        {
            return;
        }
        drawParticles(g, true, mode);
    }

    public final void update()
    {
        if(mode == 0)
        {
            return;
        }
        if(mode == 1 || mode == 2)
        {
            if(count < capacity && System.currentTimeMillis() - lastSpawn >= spawnInterval)
            {
                spawnBatch();
                lastSpawn = System.currentTimeMillis();
            }
            for(int idx = 0; idx < count; idx++)
            {
                // Wraps at 64, twice the 32-entry table, which is one full sway period.
                phase[idx] = (phase[idx] + 1) % (2 * sineTable.length);
                age[idx]++;
                if(velocity[idx] != windDir)
                {
                    if(velocity[idx] > windDir)
                    {
                        velocity[idx]--;
                    } else
                    {
                        velocity[idx]++;
                    }
                }
                if(velocity[idx] != 0)
                {
                    xPos[idx] += velocity[idx];
                }
                // Once the computed y passes 10 pixels below the bottom edge, the particle lands.
                // In mode 1 it adds to a pile, and then spawn recycles its slot above the top
                // edge.
                if(yPos[idx] + ((age[idx] * speed[idx]) / 100) > (top + height) + 10)
                {
                    if(mode == 1)
                    {
                        // Adding width before the modulo keeps slightly negative x non-negative (x
                        // = -5 with width 240 gives 235, slot 78). The second modulo keeps any
                        // slot past the array end in range.
                        int slot = ((xPos[idx] + width) % width) / 3;
                        slot %= pileHeights.length;
                        // Above 24, a pile collapses when BoardData.random(100) is under 20 + 3 ×
                        // height, a threshold of 95 at height 25. The drop is 6 + 3r + 6r', for
                        // example 15 when both r values are 1.
                        if(pileHeights[slot] > 24)
                        {
                            if(BoardData.random(100) < 20 + (pileHeights[slot] * 3))
                            {
                                int r = BoardData.random(3);
                                int drop = (2 * 3) + (3 * r);
                                r = BoardData.random(2);
                                drop += 2 * 3 * r;
                                pileHeights[slot] -= drop;
                            } else
                            {
                                pileHeights[slot]++;
                            }
                        } else
                        {
                            pileHeights[slot]++;
                        }
                    }
                    spawn(idx);
                }
                // Particles drift up to 20 pixels off either side and then reappear on the
                // opposite side.
                if(xPos[idx] < -20)
                {
                    xPos[idx] += GalaxyCanvas.screenWidth + 40;
                }
                if(xPos[idx] > GalaxyCanvas.screenWidth + 20)
                {
                    xPos[idx] = -20;
                }
            }

            if(System.currentTimeMillis() > lastWindChange + windDuration)
            {
                int rndWind = BoardData.random(100);
                int idx = 0;
                // Finds the bucket whose threshold range holds rndWind: 70 lies between 60 and 75,
                // giving idx 2 and strength windLevels[2] = 2.
                for(idx = 0; windSteps[idx + 1] <= rndWind; idx++) { }
                // Mode 2 replaces any bucket above 4 with a random bucket from 1 upward, keeping
                // its wind milder.
                if(mode == 2 && idx > 4)
                {
                    idx = 1 + BoardData.random(4);
                }
                if(BoardData.random(100) > 50)
                {
                    windDir = windLevels[idx];
                } else
                {
                    windDir = -windLevels[idx];
                }
                lastWindChange = System.currentTimeMillis();
                windDuration = 7000 + BoardData.random(12000);
            }
        }
    }

    /**
     * Resets one particle above the top edge with a random x, sway phase and sway divisor.
     * inBackground is left as spawnBatch set it, so a slot keeps its layer across respawns.
     */
    private void spawn(int idx)
    {
        xPos[idx] = BoardData.random(width + 20) - 10;
        phase[idx] = BoardData.random(sineTable.length);
        // Sway offset is sine / scale, so a scale of 70 gives at most 999 / 70 = 14 pixels.
        scale[idx] = 70 + BoardData.random(60);
        age[idx] = 0;
        velocity[idx] = 0;
        if(mode == 1)
        {
            yPos[idx] = (top + BoardData.random(20)) - 30;
            speed[idx] = 50 + BoardData.random(100);
        } else
        if(mode == 2)
        {
            yPos[idx] = top - BoardData.random(50);
            speed[idx] = 540 + BoardData.random(60);
        }
    }

    /**
     * Draws only the particles whose layer flag matches background, each at its fall-adjusted y.
     */
    private void drawParticles(Graphics g, boolean background, int mode)
    {
        if(background)
        {
            if(mode == 1)
            {
                g.setColor(7829367);
            } else
            if(mode == 2)
            {
                g.setColor(3961750);
            }
        } else
        if(mode == 1)
        {
            g.setColor(0xffffff);
        } else
        if(mode == 2)
        {
            g.setColor(0x85d0ff);
        }
        for(int idx = 0; idx < count; idx++)
        {
            if(inBackground[idx] == background)
            {
                int x = xPos[idx];
                int y = yPos[idx] + ((speed[idx] * age[idx]) / 100);
                int sinIndex = phase[idx] % (2 * sineTable.length);
                if(mode == 1)
                {
                    // The table holds half a wave, so the second half of the 64-step phase reuses
                    // it with the sign flipped.
                    if(sinIndex >= sineTable.length)
                    {
                        x -= sineTable[sinIndex - sineTable.length] / scale[idx];
                    } else
                    {
                        x += sineTable[sinIndex] / scale[idx];
                    }
                }
                // Particles still above the top edge are not drawn.
                if(y > top)
                {
                    if(mode == 1)
                    {
                        g.fillRect(x, y, 2, 2);
                    } else
                    if(mode == 2)
                    {
                        // Mode 2 speeds of 540 and up give 5, so the cap makes each streak 3
                        // pixels tall, slanted sideways by the particle's velocity.
                        int len = speed[idx] / 100;
                        if(len > 3)
                        {
                            len = 3;
                        }
                        g.drawLine(x, y, x + velocity[idx], y + len);
                    }
                }
            }
        }
    }

    /**
     * Activates up to batchSize new particles after the live range, clipped to capacity, and puts
     * each index divisible by 3 in the background layer.
     */
    private void spawnBatch()
    {
        int limit = count + batchSize;
        if(limit > capacity)
        {
            limit = capacity;
        }
        for(int idx = count; idx < limit; idx++)
        {
            spawn(idx);
            if(idx % 3 == 0)
            {
                inBackground[idx] = true;
            }
        }

        count = limit;
    }

    /**
     * Sets the lookup tables and the default capacity; the static initializer calls it.
     */
    public static void cinitclone()
    {
        sineTable = new int[] {
                0, 98, 195, 290, 382, 471, 555, 634, 707, 772, 
                831, 881, 923, 956, 980, 995, 999, 995, 980, 956, 
                923, 881, 831, 773, 707, 634, 555, 471, 382, 290, 
                195, 98
        };
        capacity = 80;
        windSteps = new int[] {
                0, 40, 60, 75, 85, 91, 95, 98, 100, 300
        };
        windLevels = new int[] {
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9
        };
    }

}
