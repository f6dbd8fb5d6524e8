/*
 * Models one user figure in a chat room as a RoomObject. Its looks are either a pair of upper and
 * lower frame images placed by the offset tables, or custom image layers read by parse.
 * paintAvatar draws the looks with a marker image, an avatar or toggle image, a status emoticon
 * and an optional overlay view. Shared tables, images and menu vectors are static: initStatics
 * fills them at class load, the first constructor loads the shared images and placeholder looks,
 * and onResourcesLoaded must run before setFrames, setBlink or a blinking paint can use the
 * aliased tables. update advances the flash, shake and blink timers; paint draws settled figures,
 * paintFlash draws flashing ones, and paintIcons adds size and rank icons, while collectButtons
 * merges the static menu links and rows per object kind.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.ButtonHandler;
import app.galaxy.GalaxyCanvas;
import app.galaxy.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatItem extends RoomObject {
    public static int defaultLower;
    public static int defaultUpper;
    /**
     * Ascending tiers, each five times the one before; buildEmoticonMarkup divides a level into
     * them greedily.
     */
    private static int[] stepSizes;
    /**
     * Ascending; setSize takes the highest index whose threshold the size reaches as the rank icon
     * index, so 1200 reaches 100, 500 and 1000 and gives 2.
     */
    public static int[] levelThresholds;
    /**
     * Aliased to tailShift by onResourcesLoaded and indexed by upper id minus one in updateLayers,
     * so upper ids 1 to 49 are in range.
     */
    public static int[] upperOffsets;
    public static int[] tailShift;
    public static int[] widthSteps;
    /**
     * Aliased to glyphWidths by onResourcesLoaded and indexed by lower id minus one, covering
     * lower ids 1 to 51; other ids fall back to the back layer height.
     */
    public static int[] lowerOffsets;
    public static int[] glyphWidths;
    public static int[] glyphHeights;
    /**
     * Aliased to kerning; paintAvatar subtracts entry upperId-1 from the marker offset when the
     * marker is 3.
     */
    public static int[] baseOffsets;
    public static int[] kerning;
    public static int[] leftBearing;
    /**
     * Aliased to spacing; paintAvatar subtracts entry upperId-1 for markers other than 3.
     */
    public static int[] rightBearing;
    public static int[] spacing;
    public static int[] extraSpacing;
    private int indent;
    private String name;
    /**
     * Stays -1 until setSize runs, and paintIcons draws nothing while it does; setSize never
     * stores -1, because it keeps only the absolute value.
     */
    private int size = -1;
    private int status = 0;
    private int prevStatus = 0;
    private String tag;
    private int upperId;
    private int lowerId;
    /**
     * 2 by default; setCaption or setMarker set 3, which draws the toggle image above the figure,
     * or 4, which draws the avatar tile there.
     */
    private int marker = 2;
    /**
     * True when setSize got a negative size; it picks the small icon set and suppresses the rank
     * icon.
     */
    private boolean small;
    private boolean shaking;
    private boolean highlighted;
    private boolean flashing;
    /**
     * Shared clock for the shake timer and the emoticon bob, reset by setZ, flashOut, flashIn and
     * startShake.
     */
    private long startMillis;
    /**
     * Grows by flashStep until it passes flashSteps, then shrinks to zero; paintFlash uses it as
     * the width of the column.
     */
    private int flashPhase;
    /**
     * 0 while the phase grows, 1 while it shrinks; only resetFlash sets it back to 0.
     */
    private int flashDirection;
    /**
     * Whether the figure and its icons show during a flash; it is toggled once, at the peak of the
     * phase.
     */
    private boolean flashOn;
    /**
     * -1 means unset; applyFlashColors changes the colors only while it is -1, so colors given
     * through setColors win.
     */
    private int borderColor = -1;
    private int fillColor;
    private int textColor;
    public static int dashCount;
    public static int dashLength;
    public static int flashSteps;
    public static int flashStep;
    public static int statusDx;
    public static int statusDy;
    /**
     * Upper frame, raised above the lower one by updateLayers; set only by setFrames and cleared
     * by removeAllChildren.
     */
    private ImageHolder frontLayer;
    private ImageHolder backLayer;
    /**
     * Default lower and upper frames, drawn in place of the figure while it is loading.
     */
    public static Animation placeholderLooks;
    /**
     * Used when the marker is 4; copyFrom makes two items share the same Tile.
     */
    private Tile avatar;
    public static Image defaultAvatarImage;
    public static Image toggleImage;
    public static Image blankImage;
    /**
     * May be blankImage, which marks a small figure of rank 0: paintAvatar then draws blankImage
     * in place of the looks and drawIcons skips it.
     */
    private Image sizeIcon;
    private Image rankIcon;
    private Image emoticon;
    /**
     * True once setFrames has built the frame pair; decides whether painting, positioning and
     * image release work on the two layers or on the inherited children.
     */
    private boolean hasLayers;
    private long lastBlinkMillis;
    /**
     * Milliseconds between blink steps.
     */
    private long blinkPeriod = 30L;
    public static int[] blinkFrames;
    public static int[] blinkOffsets;
    public static int[] wobbleX;
    public static int[] wobbleY;
    public static int[] wobbleSizes;
    public static int[] wobbleAlpha;
    /**
     * -1 while not blinking; otherwise an index into blinkFrames and blinkOffsets.
     */
    private int blinkIndex = -1;
    /**
     * +1 or -1, chosen at random by setBlink.
     */
    private int blinkStep;
    public static Tile blinkSprite;
    public static Tile blinkSpriteAlt;
    private int bubbleFlags;
    /**
     * Looping view attached by setHideFlags; paintAvatar draws it behind the figure when its depth
     * is negative and in front otherwise.
     */
    private Animation overlay;
    /**
     * Shared by all items; storeMenuRow and collectButtons add to it.
     */
    public static Vector userMenuRows;
    /**
     * Each entry is an int[] of {state, kind, slot values...}, built by addMenuLink.
     */
    public static Vector menuLinks;
    /**
     * Each entry is an int[] of {kind, state}; setKindState keeps at most one per kind.
     */
    public static Vector kindStates;
    public static int placeholderWidth;
    public static int placeholderHeight;
    // bit mask of parts that are not drawn
    private int hideFlags;

    static {
        // Runs once when the class loads, so the tables and the three menu vectors exist before
        // any instance or static menu call.
        Static.regClass(2);
        initStatics();
    }

    public ChatItem() {
        this.mode = 1;
        // Shared images and the placeholder looks load only for the first instance; later
        // constructions reuse them.
        if (defaultAvatarImage == null) {
            defaultAvatarImage = ResourceManager.getImage(ResourceManager.baseId);
            toggleImage = ResourceManager.getImage(ResourceManager.toggleImageId);
            blankImage = ResourceManager.getImage(ResourceManager.blankImageId);
            blinkSprite = ResourceManager.findImageItem(ResourceManager.blinkImageId, true, false);
            blinkSpriteAlt = ResourceManager.findImageItem(ResourceManager.blinkAltImageId, true, false);
            placeholderLooks = new Animation();
            // The placeholder stacks the default lower frame, then the default upper frame raised
            // by the lower frame's height so it sits on top.
            ImageHolder layer = new ImageHolder(ResourceManager.findImageItem(defaultLower, false, false));
            placeholderLooks.addLayer(layer);
            int firstHeight = layer.getHeight();
            layer = new ImageHolder(ResourceManager.findImageItem(ChatItem.defaultUpper, false, false));
            layer.moveBy(0, -firstHeight);
            placeholderLooks.addLayer(layer);
            // Cached so usePlaceholderBounds can size items without measuring the placeholder
            // again.
            placeholderWidth = placeholderLooks.getBoundsWidth();
            placeholderHeight = placeholderLooks.getBoundsHeight();
            GalaxyCanvas.isActive();
            statusDx = 9;
            statusDy = -57;
        }
        GalaxyCanvas.isActive();
        flashSteps = 22;
        flashStep = 2;
        dashCount = 45;
        dashLength = 5;
        // Each construction records state 0 for kind 0, replacing any earlier entry for kind 0 and
        // moving it to the end of kindStates.
        ChatItem.setKindState(0, 0);
    }

    /**
     * Points the working tables at arrays filled by initStatics. Until this runs those arrays are
     * null, so setFrames, setBlink and any blinking paint would fail on them.
     */
    public static void onResourcesLoaded() {
        GalaxyCanvas.isActive();
        lowerOffsets = glyphWidths;
        upperOffsets = tailShift;
        baseOffsets = kerning;
        rightBearing = spacing;
        blinkFrames = wobbleX;
        blinkOffsets = wobbleY;
    }

    /**
     * Empties the shared link, state and row lists; the vectors themselves remain, so later
     * additions keep working.
     */
    public static void clearLists() {
        menuLinks.removeAllElements();
        kindStates.removeAllElements();
        userMenuRows.removeAllElements();
    }

    public final long getTimestamp() {
        return this.startMillis;
    }

    public final void setCaption(String value) {
        // A leading + selects marker 3 and a following @ then selects 4, so "+@bob" ends with
        // marker 4 and caption bob. Only the marker changes here; no avatar is loaded.
        if (value.startsWith("+")) {
            this.marker = 3;
            value = value.substring(1);
        }
        if (value.startsWith("@")) {
            this.marker = 4;
            value = value.substring(1);
        }
        this.caption = BossData.normalize(value);
    }

    public final void setName(String value) {
        // A lone dash stands for no name.
        if (value.equals("-")) {
            value = null;
        }
        this.name = BossData.normalize(value);
    }

    public final String getName() {
        return this.name;
    }

    /** error the server reported for this user (0 none) and its text; shown by SceneManager.showError */
    int errorCode;
    String errorText;

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorText() {
        return this.errorText;
    }

    public final void setError(int code, String text) {
        this.errorCode = code;
        this.errorText = text;
    }

    public final void setIndent(int indent) {
        this.indent = indent;
    }

    public final int getIndent() {
        return this.indent;
    }

    /**
     * Copies only the marker and the avatar reference, so both items then hold the same avatar
     * Tile.
     */
    public final void copyFrom(ChatItem other) {
        this.marker = other.marker;
        this.avatar = other.avatar;
    }

    public final void setMarkerOnly(int marker) {
        setMarker(marker, null);
    }

    /**
     * Only marker 4 touches the avatar. The old avatar's named image is released first; a null
     * image name then gives the default avatar image, reusing the Tile when one exists, and any
     * other name loads a new item. Other markers leave the avatar as it is.
     */
    public final void setMarker(int newMarker, String image) {
        this.marker = newMarker;
        if (newMarker == 4) {
            if (this.avatar != null && this.avatar.getName() != null) {
                ResourceManager.releaseImage(this.avatar.getName());
            }
            if (image == null) {
                if (this.avatar == null) {
                    this.avatar = new Tile(defaultAvatarImage);
                } else {
                    this.avatar.setImage(defaultAvatarImage);
                }
            } else {
                this.avatar = ResourceManager.loadImageItem(image);
            }
        }
    }

    public final int getMarker() {
        return this.marker;
    }

    public final void setSize(int size) {
        // A negative size means small. Examples: -250 sets small and is clamped to 100, -50 gives
        // a small figure of size 50, and 300 gives a large one of size 300.
        this.size = size;
        this.small = this.size < 0;
        if (this.size < -100) {
            this.size = 100;
        }
        this.size = Math.abs(this.size);
        int rankIndex = -1;
        int iconIndex = -1;
        this.sizeIcon = null;
        this.rankIcon = null;
        // The thresholds ascend, so the last one reached wins: 450 reaches only 100 and gives rank
        // 0, and sizes under 100 give no rank.
        for (int i = 0; i < levelThresholds.length; ++i) {
            if (this.size < levelThresholds[i]) continue;
            rankIndex = i;
        }
        int size1 = this.size;
        // The cap keeps the top bracket at icon index 4, since 500000 / 100000 - 1 is 4.
        if (size1 > 500000) {
            size1 = 500000;
        }
        // Each bracket maps to an icon index. Examples: 250000 gives 1, 7000 gives 2, 3000 gives
        // 3, 700 gives 2, 300 gives 3, 60 gives 4 and 12 gives 0. Sizes 10000 to 99999, 5000 to
        // 5999, 1000 to 1999, 500 to 599, 100 to 199 and below 10 give no icon.
        if (size1 >= 10000) {
            iconIndex = size1 / 100000 - 1;
        } else if (size1 >= 5000) {
            iconIndex = size1 / 1000 - 5;
            if (iconIndex == 0) {
                iconIndex = -1;
            }
        } else if (size1 >= 1000) {
            iconIndex = size1 / 1000;
            if (iconIndex < 2) {
                iconIndex = -1;
            }
        } else if (size1 >= 500) {
            iconIndex = size1 / 100 - 5;
            if (iconIndex == 0) {
                iconIndex = -1;
            }
        } else if (size1 >= 100) {
            iconIndex = size1 / 100;
            if (iconIndex < 2) {
                iconIndex = -1;
            }
        } else if (this.size >= 50) {
            iconIndex = 4;
        } else if (this.size >= 25) {
            iconIndex = 3;
        } else if (this.size >= 20) {
            iconIndex = 2;
        } else if (this.size >= 15) {
            iconIndex = 1;
        } else if (this.size >= 10) {
            iconIndex = 0;
        }
        if (iconIndex >= 0) {
            // The same index picks from the small or the large icon set, counting consecutive ids
            // from that set's base.
            int imageId = this.small ? ResourceManager.smallIconsId + iconIndex : ResourceManager.largeIconsId + iconIndex;
            this.sizeIcon = ResourceManager.getImage(imageId);
        }
        if (rankIndex >= 0 && !this.small) {
            this.rankIcon = ResourceManager.getImage(ResourceManager.rankIconsId + rankIndex);
        }
        // A small figure of rank 0 (size 100 to 499) gets blankImage instead, overriding any size
        // icon found above.
        if (rankIndex == 0 && this.small) {
            this.sizeIcon = blankImage;
        }
    }

    public final int getSize() {
        return this.size;
    }

    public final void setStatus(int status) {
        // Keeps the old value so callers can compare it through getPrevStatus.
        this.prevStatus = this.status;
        this.status = status;
        // The emoticon may be null; paintAvatar then draws no status image.
        this.emoticon = BrainController.getSmileImage(status);
    }

    public final int getStatus() {
        return this.status;
    }

    public final int getPrevStatus() {
        return this.prevStatus;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final String getTag() {
        return this.tag;
    }

    /*
     * A non-negative first field is a pair of layer ids; a negative one is the
     * count of custom layers, each given as name, x, y, alpha and one skipped field.
     * The field after them is the size.
     */
    public static ChatItem parse(String[] v) {
        // Example: a first field of -2 reads layers from fields 1 to 5 and 6 to 10 and the size
        // from field 11, while a pair of ids puts the size in field 2.
        Animation group = new Animation();
        ChatItem item = new ChatItem();
        boolean custom = false;
        int pos = 0 + 1;
        int type = BoardData.toInt(v[0]);
        if (type >= 0) {
            ++pos;
            item.setFrames(type, BoardData.toInt(v[1]));
        } else {
            custom = true;
            int layerCount = Math.abs(type);
            for (int n = 0; n < layerCount; ++n) {
                String name = v[pos++];
                // Coordinates pass through ItemPanel.guardId. A malformed x, y or alpha throws
                // NumberFormatException out of parse.
                int x = ItemPanel.guardId(Integer.parseInt(v[pos++]));
                int y = ItemPanel.guardId(Integer.parseInt(v[pos++]));
                int alpha = Integer.parseInt(v[pos++]);
                pos++;
                Tile img = new Tile(name);
                ImageHolder layer = new ImageHolder(img);
                layer.setPosition(x, y);
                // The alpha field becomes the layer's anchor.
                layer.setAnchor(alpha);
                group.addLayer(layer);
            }
            item.addChild(group);
        }
        int size = BoardData.toInt(v[pos]);
        item.setSize(size);
        // A size of -100 or less replaces whatever looks were built with one blank image layer.
        // setSize treats such a size as a small figure of rank 0, so paintAvatar draws blankImage.
        if (size <= -100) {
            // For custom layers this releases their images, since hasLayers is still false; a
            // frame pair is dropped without any release.
            item.removeAllChildren();
            group.clear();
            // The blank image id is turned into a name string for loadImageItem.
            group.addLayer(new ImageHolder(ResourceManager.loadImageItem(ResourceManager.blankImageId + "")));
            item.addChild(group);
        } else if (custom) {
            // Custom layers start dirty and sized like the placeholder, then lay out at once.
            item.markDirty(true);
            item.usePlaceholderBounds();
            item.layoutIfDirty();
        }
        return item;
    }

    public final Animation setFrames(int upper, int lower) {
        this.hasLayers = true;
        this.removeAllChildren();
        // Lower id 1000 stands for 53, and 53 is looked up as a plain image item rather than
        // through getLowerImage.
        if (lower == 1000) {
            lower = 53;
        }
        this.upperId = upper;
        this.lowerId = lower;
        Animation group = new Animation();
        boolean eq = lower == 53;
        this.frontLayer = new ImageHolder(ResourceManager.getUpperImage(upper));
        this.backLayer = new ImageHolder(eq ? ResourceManager.findImageItem(lower, true, false) : ResourceManager.getLowerImage(lower));
        // An image of type 3 on either layer marks the item dirty, as markLooksDirty does.
        if (this.frontLayer.getImageType() == 3 || this.backLayer.getImageType() == 3) {
            this.dirty = true;
        }
        // Positions the front layer now; updateBase repeats this when loading ends, because the
        // fallback offset needs the back layer's real height.
        this.updateLayers();
        group.addLayer(this.frontLayer);
        group.addLayer(this.backLayer);
        this.addChild(group);
        return group;
    }

    /**
     * Raises the front layer by the lower frame's table offset plus the upper frame's. For lower
     * id 1 and upper id 1 these are 28 and -5, so the front layer goes to y -23. An upper id
     * outside its table counts as 0 and resets upperId to 0, which keeps paintAvatar's upperId-1
     * lookups in range.
     */
    private void updateLayers() {
        int lowerShift;
        // There is nothing to place before setFrames has built both layers, or after
        // removeAllChildren.
        if (this.frontLayer == null || this.backLayer == null) {
            return;
        }
        int upperShift = 0;
        int lowerIndex = this.lowerId - 1;
        int upperIndex = this.upperId - 1;
        if (lowerIndex < 0 || lowerIndex >= lowerOffsets.length) {
            lowerShift = this.backLayer.getHeight() - 1;
        } else {
            lowerShift = lowerOffsets[lowerIndex];
        }
        if (upperIndex >= 0 && upperIndex < upperOffsets.length) {
            upperShift = upperOffsets[upperIndex];
        } else {
            this.upperId = 0;
        }
        this.frontLayer.setPosition(0, -(upperShift + lowerShift));
    }

    /**
     * Images of inherited children are released only when the item is not layered. The layer
     * references are cleared in both cases, so updateLayers and the layered paint path skip them
     * until setFrames runs again.
     */
    public final void removeAllChildren() {
        if (!this.hasLayers) {
            Vector images = new Vector();
            this.collectItems(images);
            ResourceManager.releaseImages(images);
        }
        super.removeAllChildren();
        this.frontLayer = null;
        this.backLayer = null;
    }

    public final void setLayersEnabled(boolean value) {
        this.hasLayers = value;
    }

    public final void setHighlighted(boolean value) {
        this.highlighted = value;
    }

    /** its layers name images still to come: the next refresh takes them up (as setFrames does for loading frames) */
    public final void markLooksDirty(boolean value) {
        markDirty(value);
    }

    public final int getZ() {
        return this.bubbleFlags;
    }

    /**
     * Besides storing the value, this restarts startMillis, which the shake timer and the emoticon
     * bob read.
     */
    public final void setZ(int z) {
        this.bubbleFlags = z;
        this.startMillis = System.currentTimeMillis();
    }

    /**
     * Starts a flash with flashOn true, so the figure shows until the peak and then hides. When
     * the phase returns to zero, update clears highlighted and returns 1. The colors follow the
     * type only when none have been set.
     */
    public final void flashOut(int type) {
        this.visible = true;
        this.highlighted = true;
        this.flashing = false;
        this.flashOn = true;
        this.resetFlash(type);
        this.startMillis = System.currentTimeMillis();
    }

    /**
     * Starts a flash with flashOn false, so paintFlash hides the figure until the peak toggles it
     * on. A call while a flash is already running only fills in type 4 colors when none are set.
     */
    public final void flashIn() {
        this.enabled = true;
        if (!this.flashing && !this.highlighted) {
            this.flashing = true;
            this.highlighted = false;
            this.flashOn = false;
            this.resetFlash(4);
            this.startMillis = System.currentTimeMillis();
        } else if (this.borderColor == -1) {
            this.applyFlashColors(4);
        }
    }

    public final void startShake() {
        this.shaking = true;
        this.startMillis = System.currentTimeMillis();
    }

    /**
     * Only x changes; y is always 0. The animated path passes -1 for the last two moveTo
     * arguments.
     */
    public final void walkTo(int x, boolean animated) {
        if (animated) {
            this.moveTo(x, 0, -1, -1);
        } else {
            this.setPosition(x, 0);
        }
    }

    private void resetFlash(int type) {
        this.flashPhase = 0;
        this.flashDirection = 0;
        if (this.borderColor == -1) {
            this.applyFlashColors(type);
        }
    }

    public final void setColors(int border, int fill, int text, int z) {
        this.borderColor = border;
        this.fillColor = fill;
        this.textColor = text;
        border = this.borderColor;
    }

    /**
     * Type 1 or 4 gives a white border and type 2 or 3 a red one; any other type leaves the border
     * unchanged, still -1 when called from resetFlash. Fill and text colors are reset every time.
     */
    private void applyFlashColors(int type) {
        if (type == 4 || type == 1) {
            this.borderColor = 0xFFFFFF;
        } else if (type == 2) {
            this.borderColor = 0xFF0000;
        } else if (type == 3) {
            this.borderColor = 0xFF0000;
        }
        this.fillColor = 0x6262FF;
        this.textColor = 0;
    }

    /**
     * Fills x1 to x2 from y1 to y2, adds 2-pixel edges just outside both sides, then scatters
     * dashCount short vertical lines. The dash positions are random on every call, so repeated
     * frames flicker.
     */
    public static void drawBubble(Graphics g, int x1, int x2, int y1, int y2, int dashCount, int fillColor, int borderColor, int dashColor) {
        int w = x2 - x1;
        int h = y2 - y1;
        g.setColor(fillColor);
        g.fillRect(x1, y1, w, h);
        GalaxyCanvas.isActive();
        g.setColor(borderColor);
        g.fillRect(x1 - 2, y1, 2, h);
        g.fillRect(x2, y1, 2, h);
        int lineLen = dashLength;
        g.setColor(dashColor);
        // short vertical dashes at random places inside the bubble
        for (int i = 0; i < dashCount; ++i) {
            int dashX = BoardData.randomBetween(x1, x2);
            // The upper bound of y2 minus dashLength keeps each dash above the bottom edge.
            int dashY = BoardData.randomBetween(y1, y2 - lineLen);
            g.drawLine(dashX, dashY, dashX, dashY + lineLen);
        }
    }

    public final boolean isFlashing() {
        // The same condition that decides between paint and paintFlash.
        return this.flashing || this.highlighted;
    }

    /**
     * Runs the inherited update and, when a layered item has just finished loading, repositions
     * the front layer now that the layer heights are known.
     */
    public final int updateBase() {
        boolean wasLoading = this.loading;
        int r = super.update();
        if (this.hasLayers && wasLoading && !this.loading) {
            this.updateLayers();
        }
        return r;
    }

    /**
     * A nonzero result from the inherited update is returned at once and skips this tick's flash,
     * shake and blink steps. Otherwise 1 means a flash started by flashOut has just ended, and 0
     * means nothing to report.
     */
    public final int update() {
        if (this.overlay != null) {
            this.overlay.tick();
        }
        int result = this.updateBase();
        if (result != 0) {
            return result;
        }
        long currentTime = System.currentTimeMillis();
        if (this.flashing || this.highlighted) {
            // With flashStep 2 and flashSteps 22 the phase climbs 2, 4 and on to 24 over 12 ticks,
            // turns at 24 and toggles flashOn, then falls back to 0 over 12 more ticks, where the
            // flash ends.
            if (this.flashDirection == 0) {
                this.flashPhase += flashStep;
                if (this.flashPhase > flashSteps) {
                    this.flashDirection = 1;
                    this.flashOn = !this.flashOn;
                }
            } else {
                this.flashPhase -= flashStep;
                if (this.flashPhase <= 0) {
                    this.flashing = false;
                    // Only a flash with highlighted set reports its end.
                    if (this.highlighted) {
                        this.highlighted = false;
                        return 1;
                    }
                }
            }
        }
        // Shaking lasts 1.5 s and alternates every 100 ms: 150 ms elapsed gives offset 2 and 250
        // ms gives 0. It ends with the front layer back at 0.
        if (this.shaking) {
            if (currentTime - this.startMillis > 1500L) {
                this.shaking = false;
                this.setLayerFrame(0);
            } else if ((currentTime - this.startMillis) % 200L > 100L) {
                this.setLayerFrame(2);
            } else {
                this.setLayerFrame(0);
            }
        }
        // Steps the blink index at most once per blinkPeriod, wrapping at both ends in either
        // direction.
        if (this.isBlinking() && (currentTime = System.currentTimeMillis()) - this.lastBlinkMillis >= this.blinkPeriod) {
            this.blinkIndex += this.blinkStep;
            if (this.blinkIndex < 0) {
                this.blinkIndex = blinkFrames.length - 1;
            }
            if (this.blinkIndex >= blinkFrames.length) {
                this.blinkIndex = 0;
            }
            this.lastBlinkMillis = currentTime;
        }
        return 0;
    }

    /**
     * Used only by the shake; it does nothing without a frame pair.
     */
    private void setLayerFrame(int index) {
        if (this.frontLayer != null) {
            this.frontLayer.setOffsetY(index);
        }
    }

    /**
     * Draws only enabled figures that are not flashing; paintFlash draws the flashing ones, so
     * each item is drawn by at most one of the two.
     */
    public final void paint(Graphics g, int basex, int basey) {
        if (!this.enabled || this.flashing || this.highlighted) {
            return;
        }
        this.paintAvatar(g, basex, basey);
    }

    /**
     * The figure shows only while flashOn. The column is centred on the item's x, flashPhase wide,
     * and runs from y 0 down to baseY; the item's border, fill and text colors go, in that order,
     * into drawBubble's fill, edge and dash parameters.
     */
    public final void paintFlash(Graphics g, int basex, int baseY) {
        if (!this.enabled || !this.flashing && !this.highlighted) {
            return;
        }
        if (this.flashOn) {
            this.paintAvatar(g, basex, baseY);
        }
        ChatItem.drawBubble(g, basex + this.getX() - this.flashPhase / 2, basex + this.getX() + this.flashPhase / 2, 0, baseY, dashCount, this.borderColor, this.fillColor, this.textColor);
    }

    public final void paintAvatar(Graphics graphics, int ox, int oy) {
        // Overlays with negative depth draw first, behind the figure; the others draw last, on
        // top.
        if (this.overlay != null && this.overlay.getDepth() < 0) {
            this.overlay.paint(graphics, ox + this.getX(), oy + this.getY());
        }
        if (!this.loading) {
            if (this.sizeIcon != blankImage) {
                // Back layer before front, so the upper frame covers the lower. Hide bits: 1 hides
                // the front layer, 2 the back layer or the blank image, 4 the inherited looks.
                if (this.hasLayers) {
                    if (this.backLayer != null && (this.hideFlags & 2) == 0) {
                        this.backLayer.draw(graphics, ox + this.getX(), oy + this.getY());
                    }
                    if (this.frontLayer != null && (this.hideFlags & 1) == 0) {
                        this.frontLayer.draw(graphics, ox + this.getX(), oy + this.getY());
                    }
                } else if ((this.hideFlags & 4) == 0) {
                    super.paint(graphics, ox, oy);
                }
            } else if ((this.hideFlags & 2) == 0) {
                graphics.drawImage(blankImage, ox + this.getX(), oy + this.getY(), Graphics.HCENTER | Graphics.BOTTOM);
            }
            // dy lifts the marker image above the figure: it starts from the image's top or the
            // blank image's height, then adds a correction per upper frame. Upper id 0 and the
            // default upper frame use fixed tweaks of -1 or +5 instead of the tables.
            int dy = 0;
            if (this.sizeIcon != blankImage) {
                if (this.image != null) {
                    dy = this.image.getTop();
                }
            } else {
                dy = -blankImage.getHeight();
            }
            if (this.hasLayers) {
                if (this.marker == 3) {
                    if (this.upperId > 0 && this.upperId != defaultUpper) {
                        dy -= baseOffsets[this.upperId - 1];
                    } else {
                        --dy;
                    }
                } else {
                    if (this.upperId > 0 && this.upperId != defaultUpper) {
                        dy -= rightBearing[this.upperId - 1];
                    } else {
                        dy += 5;
                    }
                    if (this.image != null) {
                        dy += this.image.getOffsetY();
                    }
                }
            } else {
                --dy;
            }
            // Marker 4 draws the avatar (hidden by bit 0x10) and marker 3 the toggle image (bit
            // 0x20), bottom-centred at dy; other markers draw nothing here.
            if (this.marker == 4) {
                if (this.avatar != null && (this.hideFlags & 0x10) == 0) {
                    this.avatar.drawUntransformed(graphics, ox + this.getX(), oy + this.getY() + dy, Graphics.HCENTER | Graphics.BOTTOM);
                }
            } else if (this.marker == 3 && (this.hideFlags & 0x20) == 0) {
                graphics.drawImage(toggleImage, ox + this.getX(), oy + this.getY() + dy, Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (this.emoticon != null && (this.hideFlags & 0x40) == 0) {
                int bounce = 0;
                // The emoticon drops one pixel during the second half of every 500 ms, counted
                // from startMillis; bit 0x40 hides it.
                if ((System.currentTimeMillis() - this.startMillis) % 500L > 250L) {
                    bounce = 1;
                }
                graphics.drawImage(this.emoticon, ox + this.getX() + statusDx, oy + this.getY() + statusDy + bounce, 0);
            }
        } else {
            placeholderLooks.paintAnchored(graphics, ox + this.getX(), oy + this.getY(), Graphics.HCENTER | Graphics.BOTTOM, 0);
            // The spinner frame advances every 150 ms and cycles through 8 frames, so a time of
            // 1000 ms gives 1000 / 150 = 6, which is frame 6.
            int frame = (int)(System.currentTimeMillis() / 150L % 8L);
            int spinnerY = oy + this.getY() - 9;
            GalaxyCanvas.isActive();
            ResourceManager.drawImage(graphics, ox + this.getX(), spinnerY, Graphics.HCENTER | Graphics.BOTTOM, frame);
        }
        if (this.overlay != null && this.overlay.getDepth() >= 0) {
            this.overlay.paint(graphics, ox + this.getX(), oy + this.getY());
        }
        // Blink indexes 6 to 9 use the alternate sprite; bit 0x80 stops blinking through
        // isBlinking.
        if (this.isBlinking()) {
            int blinkX = ox + this.getX() + blinkFrames[this.blinkIndex] + 3;
            if (this.blinkIndex >= 6 && this.blinkIndex <= 9) {
                blinkSpriteAlt.drawUntransformed(graphics, blinkX, oy + this.getY() - blinkOffsets[this.blinkIndex], Graphics.HCENTER | Graphics.VCENTER);
            } else {
                blinkSprite.drawUntransformed(graphics, blinkX, oy + this.getY() - blinkOffsets[this.blinkIndex], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Icons follow the figure's visibility in paintFlash: hidden during a flash unless flashOn.
     * They are also skipped when the item is disabled, before any setSize, while loading, or when
     * bit 8 is set.
     */
    public final void paintIcons(Graphics g, int x, int y) {
        if (!this.enabled) {
            return;
        }
        if (this.size == -1) {
            return;
        }
        if (this.loading) {
            return;
        }
        if ((this.hideFlags & 8) != 0) {
            return;
        }
        if (!this.flashing && !this.highlighted || this.flashOn) {
            this.drawIcons(g, x, y);
        }
    }

    /**
     * Draws the rank icon at the base of large figures and the size icon bottom-anchored one pixel
     * above the image's top; blankImage is never drawn here.
     */
    private void drawIcons(Graphics g, int x, int y) {
        int dy = 0;
        if (!this.small && this.rankIcon != null) {
            g.drawImage(this.rankIcon, x + this.getX(), y + this.getY(), Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (this.sizeIcon != null && this.sizeIcon != blankImage) {
            if (this.image != null) {
                dy = this.image.getTop() - 1;
            }
            g.drawImage(this.sizeIcon, x + this.getX(), y + this.getY() + dy, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Tests the same square the emoticon is drawn at, with the icon size on each side; it keys on
     * a nonzero status and on bit 0x40.
     */
    public final boolean hitsStatusIcon(int px, int py, int x, int y) {
        if (this.status != 0 && (this.hideFlags & 0x40) == 0) {
            return HitTest.contains(x + this.getX() + statusDx, y + this.getY() + statusDy, BrainController.getIconSize(), BrainController.getIconSize(), px, py);
        }
        return false;
    }

    /**
     * Splits the absolute level greedily into stepSizes tiers, largest first, and emits one anchor
     * tag per unit; any remainder below 5 is dropped. Example: 140 gives one 75 (tier 2), two 25s
     * (tier 1) and three 5s (tier 0), six tags in all. Zero gives an empty vector.
     */
    public static Vector buildEmoticonMarkup(int level) {
        int emoId;
        Object markup = null;
        Vector v = new Vector();
        int[] levels = stepSizes;
        boolean flag = level < 0;
        if (level > 0) {
            emoId = ResourceManager.emoticonsId;
        } else {
            if (level >= 0) {
                return v;
            }
            GalaxyCanvas.isActive();
            emoId = ResourceManager.smallIconsId;
        }
        level = Math.abs(level);
        int i = levels.length - 1;
        while (i >= 0) {
            int w;
            int count;
            int h;
            // A negative level uses the small icon set and never tiers above 4, so the lower tiers
            // take up the rest.
            if (flag && i > 4) {
                --i;
                continue;
            }
            if (level < levels[i]) {
                --i;
                continue;
            }
            count = level / levels[i];
            if (count > 0) {
                // The image is read once per tier, for the width and height in each tag.
                Image img = ResourceManager.getImage(emoId + i);
                w = img.getWidth();
                h = img.getHeight();
                for (int j = 0; j < count; ++j) {
                    // The top tier is animated across its own image id and the next two, in order
                    // 0, 1, 2, 1 with 270 ms per frame; every other tier is a single image.
                    markup = i == levels.length - 1 ? "<a image_anim=\"1\" src=\"" + (emoId + i) + "~" + (emoId + i + 1) + "~" + (emoId + i + 2) + "\" w=\"" + w + "\" h=\"" + h + "\" frames_delay=\"270:270:270:270\" frames_seq=\"0:1:2:1\"></a>" : "<a image=\"1\" src=\"" + (emoId + i) + "\" w=\"" + w + "\" h=\"" + h + "\"></a>";
                    v.addElement(markup);
                }
            }
            level %= levels[i];
            --i;
        }
        return v;
    }

    /**
     * Zero stops blinking. Any other value starts at a random blink index with a random direction,
     * and the timer starts now, so the first step waits a full period.
     */
    public final void setBlink(int value) {
        if (value == 0) {
            this.blinkIndex = -1;
            return;
        }
        this.lastBlinkMillis = System.currentTimeMillis();
        this.blinkIndex = BoardData.randomInt(blinkFrames.length);
        if (BoardData.randomInt(100) < 50) {
            this.blinkStep = 1;
        } else {
            this.blinkStep = -1;
        }
    }

    public final boolean isBlinking() {
        return this.blinkIndex != -1 && (this.hideFlags & 0x80) == 0;
    }

    /**
     * Replaces the item's display options: clears its own menu rows, releases the old overlay's
     * images and stores the hide bits. A nonzero viewId records the kind's state and attaches that
     * view as a looping overlay; with viewId 0 the kind state is unchanged and no overlay remains.
     */
    public final void setHideFlags(int kind, int state, int flags, int viewId) {
        this.ownMenuRows.removeAllElements();
        if (this.overlay != null) {
            Vector images = new Vector();
            this.overlay.collectImages(images);
            ResourceManager.releaseImages(images);
            this.overlay = null;
        }
        this.hideFlags = flags;
        if (viewId != 0) {
            ChatItem.setKindState(kind, state);
            this.overlay = ResourceManager.getView(viewId);
            this.overlay.looping = true;
        }
    }

    /**
     * Keeps one entry per kind: an existing entry is removed and the new pair appended, so the
     * kind set most recently is last.
     */
    private static void setKindState(int kind, int state) {
        int i = 0;
        while (i < kindStates.size()) {
            int[] pair = (int[])kindStates.elementAt(i);
            if (pair[0] == kind) {
                kindStates.removeElementAt(i);
                break;
            }
            ++i;
        }
        kindStates.addElement(new int[]{kind, state});
    }

    /**
     * Turns any int, negative included, into an index: -53 % 51 is -2, so -53 reads entry 2.
     */
    public static int colorAt(int value) {
        return glyphWidths[Math.abs(value % glyphWidths.length)];
    }

    /**
     * For each object kind, looks up its state (0 when none is recorded), then the menu link for
     * that state and kind. When a link exists, its buttons go into both the shared rows and this
     * item's own rows, active when the kind's object is in the current room. Returns the shared
     * vector itself.
     */
    public final Vector collectButtons(ItemList host) {
        Vector kinds = ItemPanel.listObjectKinds();
        for (int i = 0; i < kinds.size(); ++i) {
            int kind = BoardData.toInt((String)kinds.elementAt(i));
            int[] kindState = null;
            int j = 0;
            while (j < kindStates.size()) {
                int[] pair = (int[])kindStates.elementAt(j);
                if (pair[0] == kind) {
                    kindState = pair;
                    break;
                }
                ++j;
            }
            int state = 0;
            if (kindState != null) {
                state = kindState[1];
            }
            int[] link = null;
            int k = 0;
            while (k < menuLinks.size()) {
                int[] current = (int[])menuLinks.elementAt(k);
                if (current[0] == state && current[1] == kind) {
                    link = current;
                    break;
                }
                ++k;
            }
            if (link != null) {
                int active = 0;
                ItemMenu object = ItemPanel.findObjectOfKind(kind);
                if (object.getRoom() == GalaxyCanvas.currentRoomId()) {
                    active = 1;
                }
                ButtonHandler.addButtons(host, userMenuRows, kind, link, active);
                ButtonHandler.addButtons(host, this.ownMenuRows, kind, link, active);
            }
        }
        return userMenuRows;
    }

    /**
     * The fields are kind, state, a slot count n, then n values; the link is stored as {state,
     * kind, values...}, the order collectButtons matches on. Example: fields 7, 1, 2, 10, 11 give
     * {1, 7, 10, 11}. Fewer than n values throws ArrayIndexOutOfBoundsException.
     */
    public static void addMenuLink(String line) {
        String[] parts = BoardData.split(line);
        int pos = 0;
        int pos2 = pos + 1;
        int kind = BoardData.toInt(parts[pos]);
        int idx2 = pos2 + 1;
        int state = BoardData.toInt(parts[pos2]);
        int idx3 = idx2 + 1;
        int slotCount = BoardData.toInt(parts[idx2]);
        int length = 2 + slotCount;
        int[] link = new int[length];
        link[0] = state;
        link[1] = kind;
        for (int i = 2; i < length; ++i) {
            link[i] = BoardData.toInt(parts[idx3++]);
        }
        menuLinks.addElement(link);
    }

    public final boolean hasMenuRows() {
        return !userMenuRows.isEmpty() || !this.ownMenuRows.isEmpty();
    }

    /**
     * A row with the same kind and key replaces the old one, and the replacement is logged with
     * its action; the new row always goes to the end.
     */
    public static void storeMenuRow(int kind, String text, String action) {
        ButtonHandler newItem = new ButtonHandler(kind, text, action);
        String key = newItem.getKey();
        int i = 0;
        while (i < userMenuRows.size()) {
            ButtonHandler item = (ButtonHandler)userMenuRows.elementAt(i);
            String k = item.getKey();
            if (item.getObjectId() == kind && k.equals(key)) {
                Midlet.sout("user. \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u0438 \u043f\u0443\u043d\u043a\u0442 \u043a\u043e\u0442\u043e\u0440\u044b\u0439 \u0435\u0441\u0442\u044c, \u043e\u0431\u043d\u043e\u0432\u0438\u043c \u0435\u0433\u043e = " + action);
                userMenuRows.removeElementAt(i);
                break;
            }
            ++i;
        }
        userMenuRows.addElement(newItem);
    }

    public static void removeMenuRows(int kind) {
        ButtonHandler.removeButtons(kind, userMenuRows);
    }

    /**
     * Fills every table and resets the shared constants. It also creates new empty menu vectors,
     * so calling it again drops all stored rows, links and states.
     */
    public static void initStatics() {
        defaultLower = ResourceManager.defaultLowerId;
        defaultUpper = ResourceManager.defaultUpperId;
        stepSizes = new int[]{5, 25, 75, 375, 1875, 9375, 46875, 234375};
        levelThresholds = new int[]{100, 500, 1000, 5000, 10000};
        tailShift = new int[]{-5, -3, -3, -1, -1, -2, -1, -2, -2, -2, -4, -2, -6, -2, -3, -2, -2, -2, -5, -5, -1, -2, -2, -1, -1, -1, -2, -10, -3, -2, -9, -8, -6, -4, -6, -2, -3, -4, -1, -5, -2, -1, -2, -2, -3, -2, -1, -1, -1};
        widthSteps = new int[]{-7, -7, -6, -7, -13, -5, -5, -6, -5, -6, -5, -5, -9, -5, -7, -5, -2, -6, -8, -7, -6, -5, -5, -6, -6, -6, -10, -19, -5, -5, -24, -20, -16, -11, -17, -4, -5, -2, -6, -8, -4, -3, -4, -4, -7, -4, -2, -4, -6};
        glyphWidths = new int[]{28, 30, 28, 29, 28, 29, 26, 26, 28, 26, 26, 28, 27, 27, 29, 30, 27, 27, 13, 28, 28, 17, 26, 28, 26, 24, 33, 29, 28, 28, 28, 28, 27, 29, 27, 28, 29, 29, 29, 30, 29, 29, 28, 30, 28, 29, 28, 28, 29, 30, 18};
        glyphHeights = new int[]{81, 79, 84, 82, 82, 80, 79, 82, 76, 82, 81, 80, 75, 76, 76, 82, 76, 72, 45, 74, 74, 36, 75, 80, 63, 46, 76, 67, 81, 67, 81, 76, 74, 83, 78, 80, 82, 83, 81, 80, 71, 79, 81, 86, 80, 78, 80, 83, 79, 82, 43};
        kerning = new int[]{-2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, -5, 0, 0, 1, 1, 1, 1, 1, -1, 1, 1, 1, 1, -10, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -3, 1, 1, 1};
        leftBearing = new int[]{-13, -4, -4, -6, -14, -5, -8, -6, -3, -7, -4, -4, -7, -19, -6, -6, -4, -4, -4, -4, -6, -6, -6, -7, -4, -5, -37, -6, -6, -4, -19, -7, -6, -3, -12, -3, -4, -4, -3, -3, -4, -2, -2, -3, -4, -11, -6, -4, -12};
        spacing = new int[]{-10, -7, -7, -7, -7, -7, -11, -9, -3, -10, -5, -10, -6, -14, -8, -5, -7, -9, -9, -9, -9, -8, -10, -9, -8, -11, -18, -6, -7, -6, -9, -4, -6, -9, -8, -9, -7, -7, -6, -7, -7, -7, -5, -7, -6, -9, -7, -6, -6};
        extraSpacing = new int[]{-13, -4, -4, -6, -14, -5, -8, -6, -3, -7, -4, -4, -7, -19, -6, -6, -4, -4, -4, -4, -6, -6, -6, -7, -4, -5, -37, -6, -6, -4, -19, -7, -6, -3, -12, -3, -4, -4, -3, -3, -4, -2, -2, -3, -4, -11, -6, -4, -12};
        dashCount = 45;
        dashLength = 5;
        flashSteps = 22;
        flashStep = 2;
        statusDx = 9;
        statusDy = -57;
        wobbleX = new int[]{1000, 1000, -17, -19, -22, -21, -16, -8, 3, 10, 14, 12, 10};
        wobbleY = new int[]{1000, 1000, 27, 26, 22, 18, 13, 11, 13, 18, 22, 25, 26};
        wobbleSizes = new int[]{1000, 1000, -40, -43, -50, -48, -38, -20, 10, 26, 35, 33, 30};
        wobbleAlpha = new int[]{1000, 1000, 54, 52, 44, 36, 26, 22, 26, 34, 44, 50, 52};
        userMenuRows = new Vector();
        menuLinks = new Vector();
        kindStates = new Vector();
    }

    /**
     * Sizes the item like the loading placeholder, centred; parse uses this for custom looks.
     */
    public final void usePlaceholderBounds() {
        this.setCenteredBounds(placeholderWidth, placeholderHeight);
    }

    /**
     * Gathers image names for release: the two frame names for a layered item, otherwise the
     * inherited children's names, and the overlay's images in both cases.
     */
    public final void collectItems(Vector ids) {
        if (this.hasLayers) {
            if (this.frontLayer != null) {
                ids.addElement(this.frontLayer.getName());
            }
            if (this.backLayer != null) {
                ids.addElement(this.backLayer.getName());
            }
        } else {
            super.collectItems(ids);
        }
        if (this.overlay != null) {
            this.overlay.collectImages(ids);
        }
    }
}
