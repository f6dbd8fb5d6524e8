/*
 * Holds all skin state as statics: sprite indexes laid out by cinitclone from two counters, the
 * Tile array built from a skin's images, the palette colors read from one sprite, and the bubble
 * and particle animations. Constructing Colors loads a skin, either from JAR resources or from
 * stored bytes with a fallback to the default skin. It then runs loadPalette, which also reloads
 * images in several other UI classes, and loadFireFrames, which fills the slots after the skin
 * images. The drawing methods read only these statics, so a skin must be loaded before any of them
 * run. startBubbles and initParticles set up the two animations, and their draw methods advance
 * them by wall-clock time on every call.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.GameSettings;
import app.galaxy.Midlet;
import app.galaxy.GalaxyCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages the game UI assets: colors, sprites, panel frames, background, bubbles and particles.
 *
 * <p>Contains static color constants, sprite index constants, and rendering methods.
 * Loads skins from embedded resources or from stored skin data.</p>
 *
 * @see ResourceManager
 * @see GalaxyCanvas
 */
public final class Colors {
    /** Color constants of the current skin. */
    public static int colorBackground, borderLight, borderShadow, border, colorAccent, colorHighlight, colorNone, pixelCount,
            selectionColor, noticeColor, borderDark;

    /**
     * Built by initSprites with room for the skin images, then countBubbleFrames, countFireFrames
     * and 12 more slots; loadFireFrames writes from idxFireFirst onward.
     */
    public static Tile[] sprites;//Array of sprites

    // Sprite indexes
    public static int idxFrameTop, idxFrameBottom, idxFrameLeft, idxFrameRight, idxFrameCorner, idxPanelFill, idxPanelA, idxPanelB,
            idxPanelC, idxCheckMark, idxBarHeight, frameMiddle, frameBottom, frameLeft, frameRight, frameSide, LEFT_ICON,
            RIGHT_ICON, CENTER_ICON, BORDER_ICON, HEADER_ICON, idxScrollThumb, idxArrow, arrowIcon, idxIconI, idxTextBoxA, idxTextBoxB, idxBarEdge,
            idxBarSide, idxBarTrack, idxBarEdgeSel, idxBarFillSel, idxCursor, idxEdge, idxFill, idxSeparator, idxIcon,
            idxFirstIcon, idxPaletteBase, idxVersionMax, idxInner, idxExtra, idxBubbleEnd, countBubbleFrames, idxBubbleFirst,
            idxFireEnd, countFireFrames, idxFireFirst;
    /**
     * Counters that cinitclone uses to hand out sprite indexes; both start at zero and are reset
     * to zero when it finishes. activeBubbles counts bubble slots that were started and have not
     * yet expired, and drawBubbles ends the effect when it falls back to zero.
     */
    public static int nextSlotA, nextSlotB, activeBubbles;
    /**
     * First entry of ResourceManager.rawEntries from the last skin load, or null when there is
     * none or it is shorter than 20 bytes; loadPalette reads ten ints from it.
     */
    public static byte[] configBytes;

    /**
     * Loaded on the first construction only and kept across skin reloads.
     */
    public static Tile backgroundSprite;
    /**
     * True from startBubbles until every bubble has finished or stopEffects runs.
     */
    public static boolean effectsActive;
    /**
     * Start time of the bubble effect, cleared to zero after 30 seconds; from then on, expired
     * bubbles are not restarted.
     */
    public static long effectStart;
    /**
     * Per-slot state for the 12 bubbles: position, row of bubbleFrames, finished flag and start
     * time.
     */
    public static int[] bubbleX, bubbleY, bubbleType;
    public static boolean[] bubbleDone;
    public static long[] bubbleTime;
    /**
     * Rows of cumulative phase end times in milliseconds; each bubble uses the row given by its
     * type, and the row's last entry is that bubble's lifetime.
     */
    public static int[][] bubbleFrames;
    /**
     * Pixels a bubble rises during its first phase.
     */
    public static int bubbleRise;
    /**
     * State for the 20 falling particles, allocated in cinitclone and filled by initParticles.
     */
    private static int[] particleSpeed;
    private static int[] particleX;
    private static int[] particleY;
    /**
     * Time of the last particle move; particles advance at most once every particleInterval
     * milliseconds.
     */
    public static long lastParticleTime;
    public static long particleInterval;

    static {
        Static.regClass(13);
        cinitclone();
    }

    /**
     * Returns the next index of the first sprite group and advances its counter.
     */
    private static int nextSlotA() {
        // Post-increment, so the first call returns 0.
        return nextSlotA++;
    }

    /**
     * Returns the next index of the second sprite group and advances its counter.
     * @see #nextSlotA()
     */
    private static int nextSlotB() {
        return nextSlotB++;
    }

    /**
     * Initializes the colors manager and loads skin resources.
     *
     * @param useStoredSkin if true, loads the stored skin data and falls back to the default skin when it is
     *                      missing or incompatible; if false, loads the default skin from JAR resources
     */
    public Colors (boolean useStoredSkin) {
        // Later constructions reuse the background loaded here.
        if (backgroundSprite == null) {
            Image img = BoardData.loadImage("/res/_res/transp_bg.png");
            backgroundSprite = new Tile(img);
        }

        // A stored skin that is null, or whose leading int is above idxVersionMax, is replaced by
        // a nested default-skin construction. This constructor then returns without its own
        // palette and fire loading, because the nested one already did both.
        if (useStoredSkin) {
            byte[] skin = ImageStore.loadSkin();
            if (!checkVersion(skin)) {
                new Colors(false);
                return;
            }

            loadFromBytes(skin);
        } else {
            String file;
            Midlet.fnIsVersionKCell();
            GameSettings.isModeOne();

            file = "/res/_neo/gui_neo1";
            Midlet.sout("file = " + file);

            Image[] images = null;
            // The special index is set to idxPaletteBase only while the images load and is then
            // reset to -1; initSprites reads whatever ResourceManager.rawEntries collected.
            ResourceManager.setRawIndex (idxPaletteBase);
            images = ResourceManager.loadImagesFromPath(file);
            ResourceManager.setRawIndex (-1);
            initSprites (images);
        }

        // Palette and fire frames load only after the sprite array exists, because both index into
        // it.
        loadPalette();
        loadFireFrames();
    }

    /**
     * Used by loadSkinFromBytes to load caller-supplied bytes without the version check that the
     * stored-skin path applies.
     */
    private Colors (byte[] raw) {
        loadFromBytes(raw);
        loadPalette();
        loadFireFrames();
    }

    /**
     * Wraps each image from /res/fire into consecutive slots starting at idxFireFirst and advances
     * the loading bar once per frame; the array must already have been sized by initSprites.
     */
    private static void loadFireFrames() {
        Image[] fireFrames = null;
        String folder = "/res/fire";

        GalaxyCanvas.isActive();
        fireFrames = ResourceManager.loadImages(folder, false);

        int count = fireFrames.length;
        for (int i = 0; i < count; i++) {
            sprites[idxFireFirst + i] = new Tile(fireFrames[i]);
            GalaxyCanvas.progressBar.advance(1);
        }
    }

    /** @return sprite index idxTextBoxA */
    public static int getIdxTextBoxA() {
        return idxTextBoxA;
    }

    /** @return sprite index idxTextBoxB */
    public static int getIdxTextBoxB() {
        return idxTextBoxB;
    }

    /**
     * Parses the skin stream into images with the palette-base capture active, then builds the
     * sprite array. Null input, an exception while parsing, or a null sprite array each fall back
     * to constructing the default skin. The calling constructor still runs loadPalette and
     * loadFireFrames afterwards.
     */
    private static void loadFromBytes(byte[] raw) {
        if (raw == null) {
            new Colors(false);
            return;
        }

        Image[] librarySprites = null;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            DataInputStream dis = new DataInputStream(bais);
            ResourceManager.setRawIndex (idxPaletteBase);
            librarySprites = ResourceManager.readImageArray(dis);
            ResourceManager.setRawIndex (-1);
            initSprites(librarySprites);
            dis.close();
            bais.close();

            if (sprites == null) {
                new Colors(false);
            }
        } catch (Exception e) {
            new Colors(false);
        }
    }

    /**
     * Verifies skin data version compatibility.
     *
     * @param raw the skin data bytes to check
     * @return true if the skin version is compatible, false otherwise
     */
    public static boolean checkVersion(byte[] raw) {
        // Only the first int is read and compared with idxVersionMax, which cinitclone sets to 40;
        // for example, a stored value of 41 fails.
        if (raw == null) {
            return false;
        }

        boolean ok = true;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            DataInputStream dis = new DataInputStream(bais);
            int ver = dis.readInt();
            if (ver > idxVersionMax) {//incompatible
                ok = false;
            }
            dis.close();
            bais.close();
        } catch (Exception e) {
        }

        return ok;
    }

    /**
     * Creates Tile wrappers for all loaded images.
     *
     * @param images the loaded images to wrap as Tile sprites
     */
    private static void initSprites(Image[] images) {
        // Takes the bytes captured during the last image load; anything shorter than 20 bytes
        // counts as no config.
        if (!ResourceManager.rawEntries.isEmpty()) {
            configBytes = (byte[]) ResourceManager.rawEntries.firstElement();
            if (configBytes.length < 5 * 4) {
                configBytes = null;
            }
        }

        int total = images.length;
        // With the counts from cinitclone (16 bubble frames and 11 fire frames), this is total +
        // 39 slots.
        sprites = new Tile[total + countBubbleFrames + countFireFrames + 12];//reserves space at the end for the fire frames

        for (int i = 0; i < total; i++) {
            sprites[i] = new Tile(images[i]);
            sprites[i].setType(1);
            GalaxyCanvas.progressBar.advance(1);
        }
    }

    /**
     * Extracts the color palette from the first icon sprite and triggers loading for dependent assets.
     * Reads pixel data from the palette row to set the color constants.
     */
    private static void loadPalette() {
        // The palette is a one-pixel-high image at idxFirstIcon. If that image is missing or
        // taller than one pixel, the method returns before reading colors and before any of the
        // dependent loaders at its end run.
        int paletteIdx = idxFirstIcon;
        Image rawImage = sprites[paletteIdx].getImage();

        if (rawImage == null) {
            return;
        }

        if (rawImage.getHeight() != 1) {
            return;
        }

        // For a one-row image the pixel count equals the width. At least seven pixels are needed,
        // and an eighth sets borderDark. A narrower row throws inside the try, which keeps the
        // colors already assigned and skips ChatData.setColors.
        pixelCount = rawImage.getHeight() * rawImage.getWidth();
        int[] palData = new int[pixelCount];
        int stride = rawImage.getWidth();

        try {
            rawImage.getRGB(palData, 0, stride, 0, 0, rawImage.getWidth(), rawImage.getHeight());
            colorBackground = palData[0];
            borderLight = palData[1];
            borderShadow = palData[2];
            colorNone = palData[3];
            colorHighlight = palData[4];
            border = palData[5];
            colorAccent = palData[6];

            if (palData.length > 7) {
                borderDark = palData[7];
            }

            // The three RGB triples default to zero. When configBytes exists they are read from it
            // after its first int, in the order top, middle, low.
            int[] topRgb = {0, 0, 0};
            int[] midRgb = {0, 0, 0};
            int[] lowRgb = {0, 0, 0};

            if (configBytes != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(configBytes);
                DataInputStream dis = new DataInputStream(bais);
                dis.readInt();//discard

                topRgb[0] = dis.readInt();
                topRgb[1] = dis.readInt();
                topRgb[2] = dis.readInt();

                midRgb[0] = dis.readInt();
                midRgb[1] = dis.readInt();
                midRgb[2] = dis.readInt();

                lowRgb[0] = dis.readInt();
                lowRgb[1] = dis.readInt();
                lowRgb[2] = dis.readInt();
            }

            ChatData.setColors(topRgb, midRgb, lowRgb);
        } catch (Exception e) {
        }

        // These loaders run after the palette because they read the sprites and colors just set;
        // CameraData.loadThumb, for instance, takes its thumb from idxScrollThumb.
        CoinData.loadImage();

        CameraData.loadThumb(true);

        ItemPanel.resetLayout();

        MessageList.readBackgroundColor();

        SettingsList.loadArrow();

        ListItem.loadIcons(true);

        BodyData.loadImages();
    }

    /**
     * Returns the Tile at the given index.
     *
     * @param idx the sprite index
     * @return the Tile, or null if the index is out of range
     */
    public static Tile getSprite(int idx) {
        // Valid indexes run from 0 to sprites.length - 1, and sprites must already exist.
        if (idx < 0 || idx > sprites.length - 1) {
            return null;
        }
        return sprites[idx];
    }

    /**
     * Returns the Image at the given index.
     *
     * @param idx the sprite index
     * @return the Image, or null if the index is out of range
     */
    public static Image getImage(int idx) {
        Tile spr = getSprite(idx);
        if (spr == null) {
            return null;
        }

        return sprites[idx].getImage();
    }

    /** Sprite index of the selected ("on") toggle icon. */
    public static int focusIconId() {
        return idxIconI;
    }

    /** Sprite index of the unselected ("off") toggle icon. */
    public static int plainIconId() {
        return idxExtra;
    }

    /** Pixels the top caps of a panel frame reach below its top edge; the sides start there. */
    public static int getBarOffset() {
        return 3;
    }

    /** Pixels of the bottom frame sprite that overlap the panel content. */
    public static int bottomInset() {
        return 3;
    }

    /**
     * Draws a bordered panel frame with corners, edges, and fill, without border thickness.
     *
     * @param g      the Graphics context
     * @param left   left edge x coordinate
     * @param top    top edge y coordinate
     * @param width  the panel width
     * @param height the panel height
     * @param border not used; the panel is drawn with a border of 0
     */
    public static void drawPanel(Graphics g, int left, int top, int width, int height, int border) {
        // Always uses the selected sprites with a border of zero, so the frame hugs the given
        // rectangle.
        drawPanelSelected(g, left, top, width, height, 0, true);
    }

    /**
     * Draws a bordered panel with selectable frame state (selected uses bright border).
     *
     * @param g      the Graphics context
     * @param left   left edge x coordinate
     * @param top    top edge y coordinate
     * @param width  the panel width
     * @param height the panel height
     * @param border the border thickness
     * @param sel    if true, draws with bright highlight; if false, dim border
     */
    public static void drawPanelSelected(Graphics g, int left, int top, int width, int height, int border, boolean sel) {
        // The border widens the frame on the left and right and extends it downward only; the top
        // edge stays where it is given.
        int outerLeft = left - border;
        int outerWidth = width + (2 * border);
        int outerHeight = height + border;
        int edgeSprite, fillSprite;

        // Selection changes only the top corners and the top bar; the bottom corners, bottom bar
        // and sides always use the unselected sprites.
        if (sel == false) {
            edgeSprite = idxBarEdge;
            fillSprite = idxBarTrack;
        } else {
            edgeSprite = idxBarEdgeSel;
            fillSprite = idxBarFillSel;
        }

        getSprite (edgeSprite).drawUntransformed(g, outerLeft, top, 0);
        int cornerW = getImage (edgeSprite).getWidth();

        // The top-right corner is the same sprite drawn with transform 2, placed so its right edge
        // meets the outer width.
        BoardData.drawTransformed(g, getImage (edgeSprite), outerLeft + outerWidth - cornerW, top, 2, 0);
        cornerW = getImage (edgeSprite).getWidth(); //redundant
        int cornerH = getImage (edgeSprite).getHeight();

        //top bar
        BoardData.drawTiled(g, getImage (fillSprite), outerLeft + cornerW, top, outerWidth
                - (2 * cornerW), 0, 0);

        // From here on, top and height describe the area below the top row. Example with left 10,
        // top 20, width 100, height 50, border 0 and an 8x8 corner: the top bar spans 84 pixels
        // from x 18, top becomes 28 and height 42, the bottom corners sit at y 62, and the sides
        // run 34 pixels down from y 28.
        top += cornerH;
        height = outerHeight - cornerH;

        //bottom corners
        int bartop = top + height - (getImage (idxBarEdge).getHeight());
        BoardData.drawTransformed(g, getImage (idxBarEdge), outerLeft, bartop, 1, 0);
        cornerW = getImage (idxBarEdge).getWidth();
        BoardData.drawTransformed(g, getImage (idxBarEdge), outerLeft + outerWidth - cornerW, bartop, 3, 0);

        //bottom bar and sides
        cornerW = getImage (idxBarEdge).getWidth();
        int barwidth = outerWidth - (2 * cornerW);
        int barheight = height - 0 - (getImage (idxBarEdge).getHeight());
        bartop = top + height - (getImage (idxBarTrack).getHeight());

        BoardData.drawTiled(g, getImage (idxBarTrack), outerLeft + cornerW, bartop,
                barwidth, 0, 0, 3);

        // The left side is tiled as is and the right side mirrored, both from the same side
        // sprite.
        BoardData.drawTiled(g, getImage (idxBarSide), outerLeft, top, 0, barheight, 0);
        cornerW = getImage (idxBarSide).getWidth();
        BoardData.drawTiled(g, getImage (idxBarSide), outerLeft + outerWidth - cornerW, top, 0, barheight, 0, 2);

        return;
    }

    /**
     * Returns the pixel height of the standard GUI bar.
     *
     * @return the bar height in pixels
     */
    public static int getBarHeight() {
        // The idxBarHeight sprite's height less 3 pixels.
        return sprites[idxBarHeight].getImage().getHeight() - 3;
    }

    /**
     * Draws the selection cursor at the specified position.
     *
     * @param g the Graphics context
     * @param x screen x coordinate
     * @param y screen y coordinate
     */
    public static void drawCursor(Graphics g, int x, int y) {
        // Anchored at bottom-centre, so the cursor's lower middle lands on (x, y).
        g.drawImage(sprites[idxCursor].getImage(), x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Tiles the background image over the given area, starting at x = 0.
     *
     * @param g the Graphics context
     * @param x not used
     * @param y screen y coordinate
     * @param w the width to fill
     * @param h the height to fill
     */
    public static void drawBackground(Graphics g, int x, int y, int w, int h) {
        // Falls back to the idxBubbleFirst sprite when no background image was loaded.
        if (backgroundSprite != null) {
            BoardData.drawTiled(g, backgroundSprite.getImage(), 0, y, w, h, 0);
        } else {
            BoardData.drawTiled(g, sprites[idxBubbleFirst].getImage(), 0, y, w, h, 0);
        }
    }

    /**
     * Returns a fixed count.
     *
     * @return 5
     */
    public static int getFrameCount() {
        return 5;
    }

    /**
     * Returns a fixed count.
     *
     * @return 19
     */
    public static int getLoaderCount() {
        return 19;
    }

    /**
     * Places bubble i at x = 10 + randomInt(width - 20), at y = height - randomInt(contentHeight)
     * - 10, and gives it one of the three bubbleFrames rows. Each call adds one to activeBubbles,
     * and drawBubbles subtracts one when the bubble expires.
     */
    private static void initBubble(int i) {
        int cw = GalaxyCanvas.screenWidth;
        GalaxyCanvas.isActive();
        int ch = GalaxyCanvas.screenHeight;
        int h = GalaxyCanvas.contentHeight;

        bubbleX[i] = 10 + BoardData.randomInt(cw - 20);
        bubbleY[i] = ch - BoardData.randomInt(h) - 10;
        bubbleType[i] = BoardData.randomInt(3);//random bubble frames
        bubbleDone[i] = false;
        activeBubbles++;
    }

    /**
     * Initializes and starts the fire bubble animation cycle across the screen.
     * Creates 12 bubble slots with randomized positions and staggered timing.
     */
    public static void startBubbles() {
        // The arrays are allocated on the first start only; later starts reuse them.
        if (bubbleX == null) {
            GalaxyCanvas.isActive();

            bubbleX = new int[12];

            bubbleY = new int[12];

            bubbleType = new int[12];

            bubbleDone = new boolean[12];

            bubbleTime = new long[12];

            // Rows 0 and 2 end after 1800 ms over five phases; row 1 ends after 1500 ms over four
            // phases.
            bubbleFrames = new int[][] {
            {900, 1100, 1300, 1500, 1800},
            {900, 1100, 1300, 1500},
            {900, 1100, 1300, 1500, 1800},
            };

            GalaxyCanvas.isActive();
            bubbleRise = 40;//fixed height
        }

        // Reset before the loop so that the twelve initBubble calls bring the count to exactly 12.
        activeBubbles = 0;
        for (int i = 0; i < 12; i++) {
            initBubble(i);
            // Slot i starts i * 1250 ms from now, so the last slot first appears 13750 ms later.
            bubbleTime[i] = System.currentTimeMillis() + i * 1250;//time shift
        }

        effectStart = System.currentTimeMillis();
        effectsActive = true;
    }

    /**
     * Stops all active bubble effects.
     */
    public static void stopEffects() {
        effectStart = 0L;
        effectsActive = false;
    }

    /**
     * Draws all active bubble animations and recycles completed bubbles.
     *
     * @param g the Graphics context
     */
    public static void drawBubbles(Graphics g) {
        if (!effectsActive) {
            return;
        }

        // Once 30 seconds have passed, effectStart is cleared, and bubbles that expire after that
        // are marked done instead of restarted, so the effect winds down.
        if (effectStart > 0L && System.currentTimeMillis() - effectStart >= 30000L) {
            effectStart = 0L;
        }
        for (int i = 0; i < 12; i++) {
            int type = bubbleType[i];
            // A bubble expires once the time since its start passes the last entry of its row, for
            // example 1500 ms for type 1.
            if (!bubbleDone[i]
                    && System.currentTimeMillis() > bubbleTime[i]
                    + bubbleFrames[type][bubbleFrames[type].length - 1]) {
                activeBubbles--;

                // bubbles are recycled only while the effect is still within its running time
                if (effectStart > 0L) {
                    initBubble(i);
                    // A restarted bubble waits a random delay of BoardData.randomInt(5000)
                    // milliseconds.
                    bubbleTime[i] = System.currentTimeMillis()
                            + BoardData.randomInt(5000);
                } else {
                    bubbleDone[i] = true;
                }

                // When the last running bubble expires, the effect ends and the rest of this frame
                // is not drawn.
                if (activeBubbles == 0) {
                    stopEffects();
                    return;
                }
            }

            if (System.currentTimeMillis() > bubbleTime[i]) {
                int phase = 0;
                long time = System.currentTimeMillis()
                        - bubbleTime[i];
                if (time < bubbleFrames[type][bubbleFrames[type].length - 1]) {
                    // phase stops at the first phase whose end time is not below the elapsed time.
                    // For type 0 at 1000 ms elapsed it passes 900 and stops at 1100, which gives
                    // phase 1.
                    while (time > bubbleFrames[type][phase])
                    {
                        phase++;
                    }

                    Tile frame = null;
                    int drawx, drawy, lift;
                    switch (phase) {
                    // In phase 0 the first fire frame rises linearly: at 450 of 900 ms with a rise
                    // of 40, it is drawn 20 pixels above its base.
                    case 0:
                        // rising phase
                        lift = (int) (bubbleRise * time / bubbleFrames[type][0]);
                        frame = getSprite(idxFireFirst);
                        drawx = bubbleX[i];
                        drawy = bubbleY[i] - lift;
                        frame.drawUntransformed(g, drawx, drawy, Graphics.BOTTOM
                                | Graphics.HCENTER);

                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // frame offset depends on the bubble type
                        if (type == 1) {
                            phase = phase + 4;
                        } else if (type == 2) {
                            phase = phase + 7;
                        }
                        // Type 0 uses fire frames 1 to 4, type 1 frames 5 to 7 and type 2 frames 8
                        // and up. Each is drawn with its vertical middle bubbleRise pixels above
                        // the base.
                        frame = getSprite(idxFireFirst + phase);
                        drawx = bubbleX[i];
                        lift = bubbleRise - (frame.getHeight() >> 1);
                        drawy = bubbleY[i] - lift;
                        frame.drawUntransformed(g, drawx, drawy, Graphics.BOTTOM
                                | Graphics.HCENTER);

                        break;
                    }
                }
            }
        }
    }

    /**
     * Initializes falling particle positions and speeds.
     */
    public static void initParticles() {
        // Each speed is 3 + randomInt(7) pixels per step.
        for (int i = 0; i < 20; i++) {
            particleX[i] = BoardData.randomInt(GalaxyCanvas.screenWidth);
            particleY[i] = BoardData.randomInt(GalaxyCanvas.screenHeight);
            particleSpeed[i] = BoardData.randomInt(7) + 3;
        }
    }

    /**
     * Draws the falling particles and advances their positions.
     *
     * @param g        the Graphics context
     * @param vertical not used
     */
    public static void drawParticles(Graphics g, boolean vertical) {
        // Saved so the caller's color is restored after the particles are drawn.
        int c = g.getColor();

        for (int i = 0; i < 20; i++) {
            // The particle's previous pixel, one speed step above its current position, is painted
            // black before the new pixel is drawn; the new pixel's color cycles by index modulo 3.
            g.setColor(0);
            g.drawLine(particleX[i],
                    particleY[i] - particleSpeed[i], particleX[i],
                    particleY[i] - particleSpeed[i]);

            if (i % 3 == 0) {
                g.setColor(16777215);
            } else if (i % 3 == 1) {
                g.setColor(192, 192, 192);
            } else if (i % 3 == 2) {
                g.setColor(128, 128, 128);
            }

            g.drawLine(particleX[i], particleY[i], particleX[i],
                    particleY[i]);
        }

        g.setColor(c);

        // Positions advance at most once per particleInterval (50 ms); a particle at or below the
        // screen height wraps to the top with a new random x.
        if (System.currentTimeMillis() - lastParticleTime >= particleInterval) {
            lastParticleTime = System.currentTimeMillis();
            for (int i = 0; i < 20; i++) {
                if (particleY[i] < GalaxyCanvas.screenHeight) {
                    particleY[i] = particleY[i] + particleSpeed[i];
                } else {
                    particleY[i] = 0;
                    particleX[i] = BoardData.randomInt(GalaxyCanvas.screenWidth);
                }
            }
        }
    }

    /**
     * Reloads the default skin from embedded JAR resources and regenerates all display data.
     */
    public static void reloadSkin() {
        // This clears customSkin and saves it before rebuilding, while loadSkinFromBytes sets it;
        // both then run ChatData.applyColors(true) after the rebuild.
        GameSettings.customSkin = false;
        GameSettings.saveSettings();

        new Colors(false);

        ChatData.applyColors(true);
    }

    /**
     * Loads a custom skin from raw byte data, keeps it in the SKIN store for the next start and
     * regenerates all display data.
     *
     * @param data the raw skin image data bytes
     */
    public static void loadSkinFromBytes(byte[] data) {
        GameSettings.customSkin = true;
        GameSettings.saveSettings();
        ImageStore.saveSkin(data);

        new Colors(data);

        ChatData.applyColors(true);
    }

    /** Initializes the default colors and assigns all sprite index constants from the two counters. */
    public static void cinitclone() {
        // These defaults stay in effect until loadPalette overwrites them from a skin.
        colorBackground = 0x005a8d02;
        borderLight = 0x00f7941d;
        borderShadow = 0x00777777;
        border = 0x00777777;
        colorAccent = 0x00af5a00;
        colorHighlight = 0x003e3e3e;
        colorNone = 0;
        selectionColor = 0x00444444;
        noticeColor = 0x00cccccc;
        borderDark = 0x00323232;
        // The first A value is discarded, so idxFrameTop is 1 and the A-group indexes run up to
        // 22, which overlaps the B-group numbers.
        nextSlotA();
        idxFrameTop = nextSlotA();
        idxFrameBottom = nextSlotA();
        idxFrameLeft = nextSlotA();
        idxFrameRight = nextSlotA();
        idxFrameCorner = nextSlotA();
        idxPanelA = idxPanelFill = nextSlotA();
        nextSlotA();
        nextSlotA();
        nextSlotA();
        idxPanelB = idxPanelC = nextSlotA();
        nextSlotA();
        nextSlotA();
        nextSlotA();
        nextSlotA();
        nextSlotA();
        nextSlotA();
        nextSlotA();
        nextSlotA();
        nextSlotA();
        nextSlotA();
        nextSlotA();
        nextSlotA();
        // B-group indexes count from 0: idxCheckMark is 0, idxBarEdge 24, idxCursor 31,
        // idxFirstIcon 38 and idxPaletteBase 39; the calls whose results are not stored leave
        // gaps.
        idxCheckMark = nextSlotB();
        idxBarHeight = nextSlotB();
        frameMiddle = nextSlotB();
        frameBottom = nextSlotB();
        frameLeft = nextSlotB();
        frameRight = nextSlotB();
        frameSide = nextSlotB();
        nextSlotB();
        nextSlotB();
        LEFT_ICON = nextSlotB();
        RIGHT_ICON = nextSlotB();
        CENTER_ICON = nextSlotB();
        BORDER_ICON = nextSlotB();
        HEADER_ICON = nextSlotB();
        nextSlotB();
        nextSlotB();
        idxScrollThumb = nextSlotB();
        idxTextBoxA = nextSlotB();
        idxTextBoxB = nextSlotB();
        idxArrow = nextSlotB();
        arrowIcon = nextSlotB();
        idxIconI = nextSlotB();
        nextSlotB();
        nextSlotB();
        idxBarEdge = nextSlotB();
        idxBarSide = nextSlotB();
        idxBarTrack = nextSlotB();
        idxBarEdgeSel = nextSlotB();
        idxBarFillSel = nextSlotB();
        nextSlotB();
        nextSlotB();
        idxCursor = nextSlotB();
        idxEdge = nextSlotB();
        idxFill = nextSlotB();
        idxSeparator = nextSlotB();
        idxIcon = nextSlotB();
        idxInner = nextSlotB();
        idxExtra = nextSlotB();
        idxFirstIcon = nextSlotB();
        idxPaletteBase = nextSlotB();
        // idxVersionMax comes out as 40.
        idxVersionMax = nextSlotB(); // highest skin version accepted by checkVersion
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        idxBubbleEnd = nextSlotB();
        // idxBubbleEnd is 55, so countBubbleFrames is 55 - 40 + 1 = 16.
        countBubbleFrames = idxBubbleEnd - idxVersionMax + 0 + 1;
        idxBubbleFirst = nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        nextSlotB();
        idxFireEnd = nextSlotB();
        // idxBubbleFirst is 56 and idxFireEnd 66, which gives countFireFrames 11 and idxFireFirst
        // 67.
        countFireFrames = idxFireEnd - idxBubbleFirst + 0 + 1;
        idxFireFirst = 0 + 0 + idxFireEnd + 1;
        // Resetting the counters means a second run of cinitclone assigns the same indexes.
        nextSlotA = 0;
        nextSlotB = 0;
        // Twenty entries, matching the loops in initParticles and drawParticles.
        particleSpeed = new int[20];
        particleX = new int[20];
        particleY = new int[20];
        particleInterval = 50L;
    }

}
