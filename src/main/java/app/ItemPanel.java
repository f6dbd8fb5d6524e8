package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;
import app.galaxy.GameSettings;
import app.galaxy.TextLine;

/**
 * Horizontally scrolling panel holding the room's users (chat items) and objects.
 * Handles selection, draw order and painting of the panel background.
 */
public final class ItemPanel {

    private int originX;
    private int originY;
    private int width;
    private int height;

    /** All active items in the panel. */
    public static RoomObject[] items;

    /** Number of valid items in the {@link #items} array. */
    public static int itemCount;

    /** Tile repeated across the background strip. */
    public static Tile stripTile;

    private ParticleField weather;

    /** Currently selected item (chat item or object). */
    private RoomObject selectedItem;

    /** Visible items kept by {@link #clearItems()} for painting. */
    private RoomObject[] savedItems;

    /** Caption of the selected item at the time {@link #savedItems} was filled. */
    private String savedCaption;

    /** The user's own chat item (id {@link #ownId}). */
    private ChatItem ownItem;

    /** Id of the user's own avatar, from the login. */
    private int ownId;

    /** Items removed during the last refresh because they reported 1. */
    private static Vector droppedItems;

    // --- Label caches ---
    private final TextLine nameLabel = new TextLine("", width, 4);
    private final TextLine captionLabel = new TextLine("", width, 4);
    private String laidOutName;
    private String selectedName;
    private String captionText;
    private int nameLabelWidth;
    private int cacheHeight;

    // --- Background gradient / icon strip ---
    private boolean stripShown;
    /** Gradient descriptor triplets: [colorA, colorB, height%]. */
    private int[] gradientSpec;
    private int userCount = 0;
    private String userCountText = "0";
    /** Absolute X scroll offset of the content. */
    public static int scrollX;
    /** Bottom edge of the panel, passed to items when painting. */
    public static int floorY;
    /** Whether the panel auto-adjusts scroll to keep the selected item centered. */
    private boolean autoScroll = true;
    private final Object lock = new Object();

    // --- Decoratives ---
    private ImageHolder[] sprites;
    private int spriteCount;
    private int[] spriteX;
    private int[] spriteY;
    private boolean spritesAdvanced;

    /** Number of entries in {@link #drawOrder} used while painting. */
    public static int drawCount;
    public static int margin;

    static
    {
        Static.regClass(1);
        cinitclone();
    }

    public ItemPanel(GalaxyCanvas canvas) 
    {
        items = new RoomObject[50];
        stripTile = ResourceManager.findImageItem(1, false, false);
        weather = new ParticleField();
        resetLayout();
    }

    /** Loads the header image and resets the margin. */
    public static void resetLayout() 
    {
        Colors.getImage(Colors.HEADER_ICON);
        margin = 3;
        margin = 0;
    }

    public final void layout(int x, int y, int w, int h)
    {
        originX  = 0;
        height = h;
        originY  = y - height - margin;
        width  = w;
        floorY  = originY + height;
        weather.setBounds(originX, originY, width, height);
        
        // Reposition sprites relative to the new layout
        for (int i = 0; i < spriteCount; i++)
            placeSprite(i, spriteX[i], spriteY[i], false);
    }

    public final void setTitle(String s) 
    {
        int lastSpace;
        if ((lastSpace = s.lastIndexOf(' ')) > 0)
            s = s.substring(lastSpace + 1);
        title = BossData.normalize(s);
    }

    public final String getTitle()
    {
        return title;
    }

    public final int getBottom()
    {
        return originY + height;
    }

    public final int getOriginY()
    {
        return originY;
    }

    public final int getWidth()
    {
        return width;
    }

    public final boolean contains(int x, int y)
    { 
        return HitTest.contains(originX, originY, width, height, x, y); 
    }


    // --- Item management ---

    /**
     * Adds a new item, or replaces the user's own one when the id is {@link #ownId}.
     * If the own item already exists, fields like level, tag and state are preserved.
     */
    private ChatItem attachItem(ChatItem item, boolean autoSort)
    {
        int id = item.getId();

        boolean isNew = true;

        if (id == ownId) {
            if (ownItem != null) {
                item.copyFrom(ownItem);
                item.setStatus(ownItem.getStatus());
                item.setTag(ownItem.getTag());
                isNew = false;
            }

            ownItem = item;
            ownItem.setHighlighted(false);
        }

        if (isNew == true) {
            removeItem(id);
            addItem(item);
            userCountText = String.valueOf(++userCount);
        }
        else 
            replaceItem(id, item);

        if (autoSort == true) 
            sortItems();

        return item;
    }

    /**
     * Adds an object to the list of items, replacing any object with the same id.
     */
    private ItemMenu attachObject(ItemMenu menu) 
    {
        removeObject(menu.getId());
        addItem(menu);
        sortItems();
        return menu;
    }

    // --- Core list operations ---

    private void addItem(RoomObject item)
    {
        synchronized(lock) {
            if (itemCount >= items.length) {
                int growBy = 10;
                RoomObject[] grown = new RoomObject[items.length + growBy];
                System.arraycopy(items, 0, grown, 0, items.length);
                items = grown;
            }
            items[itemCount] = item;
            itemCount++;
        }
    }

    private RoomObject removeItem(int id)
    {
        int before = itemCount;
        RoomObject removedItem = removeItemOfMode(id, 1);

        if (itemCount < before) 
            userCountText = String.valueOf(--userCount);

        if (removedItem != null) removedItem.removeAllChildren();
        return removedItem;
    }

    private void replaceItem(int id, ChatItem item)
    {
        synchronized(lock) {
            for (int i = 0; i < itemCount; i++) {
                if (items[i] instanceof ChatItem) {
                    if (items[i].getId() == id) {
                        items[i] = item;
                        break;
                    }
                }
            }
        }
    }

    public final String getUserCountText()
    {
        return userCountText;
    }

    /**
     * Removes an item matching id and mode, keeps selection valid if possible.
     * Returns the removed item (or null if none found or the list became empty).
     */
    private RoomObject removeItemOfMode(int id, int mode) 
    {
        if (itemCount == 0) 
            return null;

        int removedIndex = -1;
        RoomObject removed = null;

        synchronized(lock) 
        {
            for (int i = 0; i < itemCount; i++) {
                if (items[i].getId() == id && items[i].getMode() == mode) {
                    removedIndex = i;
                    removed = items[i];

                    // Shift left
                    for (int j = i; j < itemCount - 1; j++)
                        items[j] = items[j + 1];

                    items[itemCount - 1] = null;
                    itemCount--;
                    break;
                }
            }

            // Try to keep selection on the previous item index (or closest valid)
            if (removedIndex >= 0) {
                if (itemCount == 0) {
                    selectedIndex = 0;
                    selectedItem = null;
                    return null;
                }
                int newIndex = selectedIndex;
                if (selectedIndex >= itemCount)
                    newIndex = itemCount - 1;
                else if (removedIndex >= 0 && removedIndex <= selectedIndex)
                    newIndex--;
                if (newIndex < 0)
                    newIndex = 0;
                if (!selectIndex(newIndex) && !stepSelection(newIndex, 1) && !stepSelection(newIndex, -1))
                    selectedItem = null;
            }
        }

        return removed;
    }

    public final void setOwnId(int id)
    {
        ownId = id;
    }

    /**
     * Parses one ChatItem definition from the compressed array.
     * Format depends on boolean flags:
     * - If hasIndent == true, includes indent
     * - If hasColors == true, includes explicit color values
     */
    private static ChatItem parseItem(String[] data, int startIndex, boolean hasIndent, boolean hasColors) 
    {
        ChatItem item = new ChatItem();
        try
        {
            int idx = startIndex;

            // Basic fields
            item.setName(data[idx++]);
            item.setCaption(data[idx++]);
            item.setId(Integer.parseInt(data[idx++]));

            if (hasIndent) {
                int indentLevel = Integer.parseInt(data[idx++]);
                item.setIndent(indentLevel);
            }

            int type = Integer.parseInt(data[idx++]);

            boolean hasOrbitRing = false;

            // Animation definition (static or rings)
            if (type >= 0) {
                item.setFrames(type, Integer.parseInt(data[idx++]));
            }
            else {
                int ringCount = Math.abs(type);
                if (GameSettings.ringOn) {
                    hasOrbitRing = true;
                    Animation anim = new Animation();
                    for (int i = 0; i < ringCount; i++) {
                        String resId = data[idx++];
                        int value = Integer.parseInt(data[idx++]);
                        GalaxyCanvas.isActive();
                        int ringX = value;
                        value = Integer.parseInt(data[idx++]);
                        GalaxyCanvas.isActive();
                        int ringY = value;
                        int alpha = Integer.parseInt(data[idx++]);
                        // Fifth ring value is skipped
                        idx++;

                        ImageHolder ringImage = new ImageHolder(new Tile(resId));
                        ringImage.setPosition(ringX, ringY);
                        ringImage.setAnchor(alpha);
                        anim.add(ringImage);
                    }
                    item.addChild(anim);
                }
                else {
                    // If rings are disabled, skip parameters (5 per ring) and use the default frames.
                    item.setFrames(ChatItem.defaultUpper, ChatItem.defaultLower);
                    idx += ringCount * 5;
                }
            }

            int hideMask = Integer.parseInt(data[idx++]);
            GalaxyCanvas.isActive();
            item.setHideFlags(0, 0, hideMask, 0);

            if (hasOrbitRing) {
                item.markLooksDirty(true);
                item.usePlaceholderBounds();
            }

            if (hasColors) {
                // Text color, border color and background color
                int textColor   = BoardData.toInt(data[idx++]);
                int borderColor = BoardData.toInt(data[idx++]);
                int bgColor     = BoardData.toInt(data[idx]);
                item.setColors(textColor, borderColor, bgColor, -1);
            }
        }
        catch (Exception ignore) {
        }

        return item;
    }

    /**
     * Parses a full items definition block where each item contains multiple fields.
     */
    public final Vector parseItems(String raw) 
    {
        String[] data = BoardData.split(raw.trim());
        int dataLen = data.length;

        Vector list = new Vector();
        int idx = 0;

        while (idx < dataLen) {
            ChatItem item = parseItem(data, idx, false, false);

            int type;
            if ((type = Integer.parseInt(data[idx + 3])) < 0)
                idx += 5 + 5 * Math.abs(type);
            else
                idx += 6;

            list.addElement(attachItem(item, false));
        }

        return list;
    }

    /**
     * Visibility is defined by screen X position only (no Y clipping).
     */
    private boolean isVisible(RoomObject item)
    {
        if (item.getRight() + scrollX > 0 && item.getLeft() + scrollX < width)
            return true;
        else
            return false;
    }

    /**
     * Looks for a chat item by its id and walks it to the given x.
     */
    public final void walkItem(String raw)
    {
        String[] fields = BoardData.split(raw);

        int id = Integer.parseInt(fields[0]);
        ChatItem item;
        if ((item = findItemById(id)) == null)
            return;

        int x = Integer.parseInt(fields[1]);

        boolean animated = true;
        if (item == ownItem && !isVisible(item))
            animated = false;

        x = guardIndex(x);
        item.walkTo(x, animated);
    }

    public static int guardId(int i)
    {
        GalaxyCanvas.isActive();
        return i;
    }

    public static int guardIndex(int i)
    {
        GalaxyCanvas.isActive();
        return i;
    }

    /**
     * Parses a single chat item definition string and adds it to the item list.
     */
    public final ChatItem addParsedItem(String rawTokens) 
    {
        String[] tokens = BoardData.split(rawTokens.trim());

        ChatItem item = parseItem(tokens, 0, true, true);
        ChatItem stored = attachItem(item, true);

        int id = stored.getId();
        if (id == ownId) selectItemById(ownId);

        if (isVisible(stored)) stored.flashIn();

        return stored;
    }

    /**
     * Applies size values to existing chat items using pairs of id + size.
     */
    public final void setItemSizes(String raw) 
    {
        String[] data = BoardData.split(raw);
        int dataLen = data.length;

        for (int i = 0; i < dataLen; i += 2) {
            int id   = Integer.parseInt(data[i]);
            ChatItem item;
            if ((item = findItemById(id)) != null) {
                int size = Integer.parseInt(data[i + 1]);
                item.setSize(size);
            }
        }
    }

    /**
     * Updates an existing chat item by id.
     */
    public final ChatItem recolorItem(String rawValues)
    {
        String[] fields = BoardData.split(rawValues);
        int id = Integer.parseInt(fields[0]);
        ChatItem item;
        if ((item = findItemById(id)) != null) {
            item.setIndent(Integer.parseInt(fields[1]));
            int textColor   = BoardData.toInt(fields[2]);
            int borderColor = BoardData.toInt(fields[3]);
            int bgColor     = BoardData.toInt(fields[4]);
            item.setColors(textColor, borderColor, bgColor, -1);
            flashOutItem(item, 1);
        }
        return item;
    }

    /**
     * If an item is visible, it flashes out (and is removed when the flash ends).
     * Otherwise it is removed from the list at once.
     */
    public final void flashOutItem(ChatItem item, int flashState)
    {
        if (isVisible(item))
            item.flashOut(flashState);
        else
            removeItem(item.getId());
    }

    /**
     * Makes a chat item jump to (x, y) at the given speed over the given time.
     */
    public final void jumpItem(String raw)
    {
        String[] fields = BoardData.split(raw);
        int id = Integer.parseInt(fields[1]);
        ChatItem item;
        if ((item = findItemById(id)) != null) {
            int x = Integer.parseInt(fields[0]);
            int y = Integer.parseInt(fields[2]);
            int speed = Integer.parseInt(fields[3]);
            int duration = Integer.parseInt(fields[4]);
            item.moveTo(x, y, speed, duration);
        }
    }

    /**
     * Stores a row that an object gives to users' menus, when the second field is 0.
     * The row's text is everything after the second space of rawValues.
     */
    public static void addUserMenuRow(String rawValues, String newText)
    {
        String[] fields = BoardData.split(rawValues);
        int id = Integer.parseInt(fields[0]);
        int kind = Integer.parseInt(fields[1]);

        if (kind == 0) {
            int index1 = rawValues.indexOf(' ');
            int index2 = rawValues.indexOf(' ', index1 + 1);
            String remainder = rawValues.substring(index2 + 1);

            ChatItem.storeMenuRow(id, remainder, newText);
        }
    }

    /**
     * Removes a chat item from the list.
     */
    public final void dropItem(ChatItem item)
    {
        if (item == null)
            return;

        removeItem(item.getId());
        sortItems();
    }

    /**
     * Starts a shake animation for the given chat item.
     */
    public final void shakeItem(ChatItem item)
    {
        if (item == null || !isVisible(item))
            return;

        item.startShake();
    }

    // =========================
    // ===== Rendering  ========
    // =========================

    public final void paint(Graphics g, boolean drawTooltipText) 
    {
        captionText = null;
        // Decide what we draw:
        //  - normal: all items
        //  - "saved" mode: only the items kept by clearItems()
        if (savedItems == null) {
            drawOrder = items;
            drawCount = itemCount;

            // In normal mode the tooltip label comes from the selected caption
            if (selectedItem != null && selectedItem.enabled) 
                captionText = selectedItem.getCaption();
        }
        else {
            drawOrder = savedItems;
            drawCount = savedItems.length;

            captionText = savedCaption;
        }

        
        // --- Background gradient (piecewise vertical gradient) ---
        {
            int startX = originX;
            int startY = originY;
            int barW = width;
            int maxH = height + 1;

            int[] spec = gradientSpec;
            if (spec == null) {
                spec = new int[3];
                spec[0] = 0x313131;
                spec[1] = 0x313131;
                spec[2] = 100;
            }

            int cursorY = startY;
            int spanTotal = spec.length - (spec.length % 3);

            // Each segment: [startColor, endColor, percentHeight]
            for (int segStart = 0; segStart < spanTotal; segStart += 3) {
                // percent -> actual pixels
                int segH = maxH * spec[segStart + 2] / 100;

                // The last segment (or one followed by an all-zero triple) fills the rest of the box
                if (segStart + 3 >= spec.length || 
                        (spec[segStart + 3] == 0 && spec[segStart + 4] == 0 && spec[segStart + 5] == 0))
                    segH = (startY + maxH) - cursorY;

                int colorFrom = spec[segStart];
                int colorTo = spec[segStart + 1];

                
                if (segH == 0)
                    continue;

                // Decompose RGB
                int r0 = (colorFrom >> 16) & 0xFF;
                int g0 = (colorFrom >> 8) & 0xFF;
                int b0 = colorFrom & 0xFF;
                int r1 = (colorTo >> 16) & 0xFF;
                int g1 = (colorTo >> 8) & 0xFF;
                int b1 = colorTo & 0xFF;

                // Fixed-point accumulators (scaled by 1000)
                int curR = r0 * 1000;
                int curG = g0 * 1000;
                int curB = b0 * 1000;

                // Step per line using fixed-point scale
                int steps = segH - 1;
                if (steps <= 0)
                    steps = 1;

                int dR = ((r1 * 1000) - curR) / steps;
                int dG = ((g1 * 1000) - curG) / steps;
                int dB = ((b1 * 1000) - curB) / steps;

                // Draw each line individually for smooth gradient
                int endY = cursorY + segH;
                int endX = startX + barW;

                for (int line = cursorY; line < endY; line++) {
                    g.setColor(curR / 1000, curG / 1000, curB / 1000);
                    g.drawLine(startX, line, endX, line);

                    // Advance accumulators and clamp to valid byte range in fixed-point
                    curR = Math.max(0, Math.min(255000, curR + dR));
                    curG = Math.max(0, Math.min(255000, curG + dG));
                    curB = Math.max(0, Math.min(255000, curB + dB));
                }

                // Advance draw cursor for next segment
                cursorY += segH;
            }
        }
        
        // --- Optional background icons strip ---
        // If enabled, tile the strip tile horizontally with offset relative to scrollX.
        if (stripShown) {
            int tileWidth = stripTile.getWidth();

            if (tileWidth != 0) {
                // Modulo scroll X keeps tiling continuous while scrolling
                int startX = scrollX % tileWidth;
                if (startX > 0)
                    startX -= tileWidth;

                int rowY = originY + 5;
                int toX = width;

                for (int x = startX; x < toX; x += tileWidth) 
                    stripTile.drawUntransformed(g, x, rowY, 0);
            }
        }

        // --- Optional sprites (decor) ---

        for (int i = 0; i < spriteCount; i++)
            sprites[i].draw(g, originX, originY);

        weather.paintBack(g);

        try {
            // 1) Objects at depth -1
            for (int i = drawCount - 1; i >= 0; i--) {
                if (drawOrder[i] != selectedItem && 
                        drawOrder[i] instanceof ItemMenu) {
                    if (drawOrder[i].getDepth() == -1) 
                        paintItem(g, drawOrder[i]);
                } 
            }
            if (selectedItem != null) {
                if (selectedItem.getDepth() == -1) 
                    paintItem(g, selectedItem);
            }

            // 2) Chat items drawn in tiers by size
            int high = 0;
            int tiers = ChatItem.levelThresholds.length;

            for (int tier = 0; tier <= tiers; tier++) {
                int low;
                if (tier - 1 < 0)
                    low = 0;
                else
                    low = ChatItem.levelThresholds[tier - 1];

                if (tier < tiers)
                    high = ChatItem.levelThresholds[tier];

                for (int i = 0; i < drawCount; i++) {
                    if (drawOrder[i] == selectedItem || 
                            !(drawOrder[i] instanceof ChatItem))
                        continue;

                    ChatItem chat = (ChatItem) drawOrder[i];
                    int size = chat.getSize();

                    // Tier match logic: include tier range [low, high) and also the last tier to include anything >= low
                    if ((size >= low && size < high) || 
                            ((tier == tiers) && (size >= low))) {
                        paintIcons(g, chat);
                    }
                }
            }
            if (selectedItem != null) {
                if (selectedItem instanceof ChatItem)
                    paintIcons(g, (ChatItem) selectedItem);
            }

            // 3) Per tier: chat items outside the tier range, objects at depth 0 and other items
            for (int tier = 0; tier < tiers; tier++) {
                int low;
                if (tier - 1 < 0)
                    low = 0;
                else
                    low = ChatItem.levelThresholds[tier - 1];

                if (tier < tiers)
                    high = ChatItem.levelThresholds[tier];

                for (int i = drawCount - 1; i >= 0; i--) {

                    if (drawOrder[i] == selectedItem)
                        continue;
                    // Only objects at depth 0 are drawn here
                    if (drawOrder[i] instanceof ItemMenu) {
                        if (drawOrder[i].getDepth() != 0) {
                            continue;
                        }
                    }

                    if ((drawOrder[i] instanceof ChatItem)) {
                        ChatItem item = (ChatItem) drawOrder[i];
                        int size = item.getSize();

                        if (size >= low && size < high) {
                            continue;
                        }

                        if (tier == tiers && size < low)
                            continue;
                    }

                    paintItem(g, drawOrder[i]);
                }
            }

            if (selectedItem != null) {
                if (selectedItem instanceof ChatItem || selectedItem instanceof ItemMenu) {
                    if (selectedItem instanceof ItemMenu) {
                        if (selectedItem.getDepth() == 0)
                            paintItem(g, selectedItem);
                    }
                    else
                        paintItem(g, selectedItem);
                }
            }

            // 4) Objects at depth 1 on top
            for (int i = drawCount - 1; i >= 0; i--) {
                if (drawOrder[i] instanceof ItemMenu) {
                    ItemMenu object = (ItemMenu) drawOrder[i];
                    int depth = object.getDepth();
                    if (depth == 1) {
                        paintItem(g, drawOrder[i]);
                    }
                }
            }

            if (selectedItem != null) {
                if (selectedItem instanceof ItemMenu) {
                    ItemMenu object = (ItemMenu) selectedItem;
                    int depth = object.getDepth();
                    if (depth == 1) {
                        paintItem(g, selectedItem);
                    }
                }
            }

            // 5) Tooltip text at the top of the panel
            if (drawTooltipText == true && captionText != null) {
                captionLabel.setText(captionText);
                captionLabel.layout();

                int labelX = originX;
                int labelY = originY;

                ChatData.drawString(g, captionLabel.getText(), labelX + width / 2, labelY, 1, 4);
            }

            weather.paint (g);

            // --- Frame: top bar with caps and side borders ---
            int barLift = Colors.getImage(Colors.LEFT_ICON).getHeight() - Colors.getBarOffset();
            int leftWidth = Colors.getImage(Colors.LEFT_ICON).getWidth();
            int rightWidth = Colors.getImage(Colors.RIGHT_ICON).getWidth();
            int drawMode = 0;

            // Left and right caps, slightly above the panel
            Colors.getSprite(Colors.LEFT_ICON).drawUntransformed(g, originX, originY - barLift, drawMode);
            Colors.getSprite(Colors.RIGHT_ICON).drawUntransformed(g, originX + width - rightWidth, originY - barLift, drawMode);

            // Center: repeat center tile across remaining width
            int centerWidth = width - (leftWidth + rightWidth);
            BoardData.drawRepeated(g, Colors.getImage(Colors.CENTER_ICON), originX + leftWidth, originY - barLift, centerWidth, 0, drawMode);

            // Side borders
            BoardData.drawRepeated(g, Colors.getImage(Colors.BORDER_ICON), originX, originY + Colors.getBarOffset(), 0, height - Colors.getBarOffset(), drawMode);

            int iconWidth = Colors.getImage(Colors.BORDER_ICON).getWidth();
            BoardData.drawTiled(g, Colors.getImage(Colors.BORDER_ICON), originX + width - iconWidth, originY + Colors.getBarOffset(), 0, height - Colors.getBarOffset(), drawMode);
            return;
        }
        catch (Exception ignore) {
            return;
        }
    }

    /**
     * Draws the cached label of the selected chat item below the panel.
     */
    public final void paintLabel(Graphics g)
    {
        if (nameLabel.getText() == null) return;

        int labelY = originY + height + margin;
        ChatData.drawString(g, nameLabel.getText(), width / 2, labelY, 1, 4);
    }

    public final String getLabel()
    {
        return nameLabel.getText();
    }

    public final void paintFlashes(Graphics g)
    {
        if (savedItems != null) return;

        for (int i = itemCount - 1; i >= 0; i--) {
            if (items[i] instanceof ChatItem == true) {
                if (isVisible(items[i])) 
                    ((ChatItem) items[i]).paintFlash(g, scrollX, floorY);
            }
        }
    }

    private void paintIcons(Graphics g, ChatItem item)
    {
        if (isVisible(item)) 
            item.paintIcons(g, scrollX, floorY);
    }

    private boolean paintItem(Graphics g, RoomObject item)
    {
        if (isVisible(item)) {
            item.paint(g, scrollX, floorY);
            return true;
        }
        return false;
    }

    /**
     * Clears all items, keeping a copy of the visible ones for painting.
     */
    public final void clearItems() 
    {
        if (items != null) {
            Vector saved = new Vector();
            for (int i = 0; i < itemCount; i++) {
                if (!isVisible(items[i])) continue;

                saved.addElement(items[i]);
            }

            if (!saved.isEmpty() == true) {
                savedItems = new RoomObject[saved.size()];
                saved.copyInto(savedItems);
                if (selectedItem != null)
                    savedCaption = selectedItem.getCaption();
            }
        }

        for (int i = 0; i < itemCount; i++)
            items[i] = null;

        itemCount = 0;
        selectedItem = null;
        selectedIndex = 0;
        ownItem = null;
        userCount = 0;
    }

    /** Resets the panel state (saved items, sprites, gradient) and releases resources. */
    public final void reset()
    {
        // Release resources referenced by items
        Vector names = new Vector();
        collectImageNames(names);
        savedItems = null;
        savedCaption = null;
        sprites = null;
        spriteCount = 0;
        gradientSpec = null;
        stripShown = false;

        weather.release ();
        weather.restart ();

        ResourceManager.releaseImages(names);
    }

    private RoomObject sortItems() 
    {
        if (itemCount == 0)
            return null;

        // Simple nested loop sort by X
        for (int i = 0; i < itemCount; i++) {
            for (int j = i + 1; j < itemCount; j++) {
                if (items[j].getX() < items[i].getX()) {
                    RoomObject tmp = items[i];
                    items[i] = items[j];
                    items[j] = tmp;

                    // Keep selection pointing to the same object after reorder
                    if (items[i] == selectedItem) 
                        selectedIndex = i;
                    if (items[j] == selectedItem) 
                        selectedIndex = j;
                }
            }
        }

        updateScroll();
        return selectedItem;
    }

    /** Walks in the given direction until a selectable item is found. */
    private boolean stepSelection(int fromIndex, int direction) 
    {
        if (direction < 0 && fromIndex <= 0)
            return false;
        if (direction > 0 && fromIndex >= (itemCount - 1))
            return false;

        if (!selectIndex(fromIndex + direction))
            return stepSelection(fromIndex + direction, direction);

        return true;
    }

    /** Moves the selection to the previous selectable item. */
    public final RoomObject selectPrevious() 
    {
        stepSelection(selectedIndex, -1);
        return selectedItem;
    }

    public final RoomObject selectNext() 
    {
        stepSelection(selectedIndex, 1);
        return selectedItem;
    }

    /**
     * Enables auto-scroll and re-sorts the items.
     */
    public final void requestRefresh()
    {
        autoScroll = true;
        sortItems();
    }

    /**
     * Updates all items (animations, timers, reflect state changes) and updates scroll.
     * Returns current selected widget.
     */
    public final RoomObject refresh(boolean refreshScreen) 
    {
        if (!droppedItems.isEmpty())
            droppedItems.removeAllElements();

        boolean needsResort = false;
        boolean dirty = false;

        int i = 0;
        while (i < itemCount) {
            if (refreshScreen == true && isVisible(items[i]))
                items[i].layoutIfDirty();
            
            int ret = items[i].update();
            
            // 1 => collect and remove (the next item moves into this index)
            if (ret == 1) {
                droppedItems.addElement(items[i]);
                int id = items[i].getId();
                removeItem(id);
                needsResort = true;
                continue;
            }
            // 2 => structural change (resort)
            else if (ret == 2) 
                needsResort = true;

            dirty |= items[i].isLoading();
            if (items[i] instanceof ChatItem) {
                if (items[i].getId() == ownId) 
                    dirty |= ((ChatItem) items[i]).isBlinking();
            }
            i++;
        }

        if (refreshScreen == true && !spritesAdvanced && !dirty) {
            for (int j = 0; j < spriteCount; j++)
                sprites[j].reloadImage();
            spritesAdvanced = true;
        }

        if (needsResort)
            sortItems();

        updateScroll();
        if (refreshScreen == true) weather.update ();

        ChatItem selected;
        if ((selected = getSelectedItem()) == null) {
            selectedName = null;
            nameLabel.setValue(null, 0);
            laidOutName = null;
            return selectedItem;
        }

        selectedName = selected.getName();
        if (selectedName == null || selectedName.length() == 0) {
            selectedName = null;
            nameLabel.setValue(null, 0);
            laidOutName = null;
            return selectedItem;
        }

        if (!BoardData.equals(laidOutName, selectedName) || (nameLabelWidth != GalaxyCanvas.softKeyBar.getTextMaxWidth())) {
            nameLabel.clear();
            nameLabelWidth = GalaxyCanvas.softKeyBar.getTextMaxWidth();
            if (nameLabelWidth > 10) {
                nameLabel.setValue(selectedName, nameLabelWidth);
                laidOutName = selectedName;
                if (nameLabel.isScrolling() == false)
                    cacheHeight = nameLabelWidth;
                else
                    cacheHeight = nameLabel.getLineCount();
            }
        }

        nameLabel.layout();
        return selectedItem;
    }

    public final int getCachedHeight()
    {
        return cacheHeight;
    }

    public static Vector getDroppedItems()
    {
        return droppedItems;
    }

    // --- Scrolling ---

    /**
     * Updates horizontal scroll so the selected item stays centered.
     * (Frozen when autoScroll == false.)
     */
    private int updateScroll() 
    {
        if (selectedItem != null) {
            if (autoScroll == true)
                scrollX = width / 2 - selectedItem.getX();
            return 0;
        }

        return 0;
    }

    /** Sets scroll to center a specific world X. */
    public final int setScrollTo(int worldX) 
    {
        scrollX = width / 2 - worldX;
        return 0;
    }

    /** Enables/disables auto scroll. */
    public final void setAutoScroll(boolean enabled)
    {
        autoScroll = enabled;
    }

    // --- Lookups ---

    private RoomObject findItem(int id, int mode)
    {
        synchronized(lock) {
            for (int i = 0; i < itemCount; i++) {
                if (items[i].isExcluded()) 
                    continue;

                if (items[i].getId() == id && items[i].getMode() == mode)
                    return items[i];
            }
            return null;
        }
    }

    public final ChatItem findItemById(int id) 
    {
        return (ChatItem) findItem(id, 1);
    }

    public final ChatItem findItemByName(String name) 
    {
        for (int i = 0; i < itemCount; i++) {
            if (items[i].isExcluded() == true) 
                continue;
            if (items[i].getMode() != 1) 
                continue;

            if (items[i].getCaption().equals(name))
                return (ChatItem) items[i];
        }
        return null;
    }

    private int selectedIndex;

    public final ChatItem getSelectedItem()
    {
        if (selectedItem instanceof ChatItem)
            return (ChatItem) selectedItem;
        return null;
    }

    public final void setItemSparkles(String raw)
    {
        String[] tokens = BoardData.split(raw);
        int i = 0;
        while (i < tokens.length) {
            try {
                ChatItem item;
                if ((item = findItemById(Integer.parseInt(tokens[i]))) == null) {
                    i += 2;
                    continue;
                }
                int newValue = Integer.parseInt(tokens[i + 1]);
                item.setBlink(newValue);
                i += 2;
            }
            catch (Exception e) {
                return;
            }
        }
    }

    public final void setItemLooks(String raw)
    {
        String[] tokens = BoardData.split(raw);
        int idx = 0;
        Animation anim = new Animation();

        try {
            idx++;
            ChatItem item;
            if ((item = findItemById(Integer.parseInt(tokens[0]))) == null) 
                return;

            idx++;
            int ringCount;
            if ((ringCount = Integer.parseInt(tokens[1])) >= 0) {
                item.setFrames(ringCount, Integer.parseInt(tokens[2]));
                return;
            }

            if (GameSettings.ringOn) {
                int count = Math.abs(ringCount);

                // Ring definitions: name, x, y, alpha and a fifth value that is parsed but not used
                for (int j = 0; j < count; j++) {
                    String name = tokens[idx++];
                    int x = Integer.parseInt(tokens[idx++]);
                    GalaxyCanvas.isActive();
                    int y = Integer.parseInt(tokens[idx++]);
                    GalaxyCanvas.isActive();
                    int alpha = Integer.parseInt(tokens[idx++]);
                    Integer.parseInt(tokens[idx++]);

                    ImageHolder ring = new ImageHolder(new Tile(name));
                    ring.setPosition(x, y);
                    ring.setAnchor(alpha);
                    anim.add(ring);
                }

                // Apply animation, hide default visual, make interactive
                item.removeAllChildren();
                item.addChild(anim);
                item.setLayersEnabled(false);
                item.markLooksDirty(true);
                return;
            }

            // If rings disabled, revert to default frames
            item.setFrames(ChatItem.defaultUpper, ChatItem.defaultLower);
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    public final RoomObject getSelected()
    {
        return selectedItem;
    }

    public final ChatItem selectItemById(int id)
    {
        return (ChatItem) selectItem(id, 1);
    }

    /**
     * Selects a widget by id + mode, then updates scroll.
     */
    private RoomObject selectItem(int id, int mode) 
    {
        RoomObject found = null;
        for (int i = 0; i < itemCount; i++) {
            if (items[i].isExcluded()) 
                continue;

            if (items[i].getId() == id && items[i].getMode() == mode) {
                found = items[i];
                selectedIndex = i;
                break;
            }
        }

        if (found != null) {
            selectedItem = found;
            updateScroll();

            // If it is the focused chat item, remember it for update flows
            if (id == ownId) 
                ownItem = (ChatItem) found;
        }

        return found;
    }

    private RoomObject[] drawOrder;

    /**
     * Collects the resource names used by items and sprites so they can be released.
     */
    private void collectImageNames(Vector out) 
    {
        synchronized(out) {
            for (int i = 0; i < itemCount; i++)
                items[i].collectItems(out);

            if (spriteCount > 0) {
                for (int i = 0; i < spriteCount; i++) {
                    String name;
                    if ((name = sprites[i].getName()) != null) {
                        if (!out.contains(name)) 
                            out.addElement(name);
                    }
                }
            }
        }
    }

    /** Finds all chat items whose status icon lies under a screen point (current scroll state). */
    public static Vector findItemsWithStatusIconAt(int x, int y)
    {
        Vector out = new Vector();
        for (int i = 0; i < itemCount; i++) {
            if (items[i] instanceof ChatItem == true) {
                if (((ChatItem) items[i]).hitsStatusIcon(x, y, scrollX, floorY) == true)
                    out.addElement(items[i]);
            }
        }
        return out;
    }

    /**
     * Selects the item under a screen point; with several hits, prefers depth 1, then 0, then -1.
     */
    public final RoomObject selectAt(int screenX, int screenY)
    {
        RoomObject[] behind = null;
        int[] behindIndices = null;
        RoomObject[] middle = null;
        int[] middleIndices = null;
        RoomObject[] front = null;
        int[] frontIndices = null;

        Vector hits = new Vector();
        Vector hitIndices = new Vector();

        for (int i = 0; i < itemCount; i++) {
            if (items[i].containsPoint(screenX, screenY, scrollX, floorY)) {
                hits.addElement(items[i]);
                hitIndices.addElement(String.valueOf(i));
            }
        }

        int total = hitIndices.size();
        if (total == 1) {
            String v = (String) hitIndices.firstElement();
            int index = Integer.parseInt(v);
            selectIndex(index);
            return selectedItem;
        }

        if (total > 1) {
            // Build separate candidate lists by item depth
            behind = new RoomObject[total];
            behindIndices = new int[total];
            middle = new RoomObject[total];
            middleIndices = new int[total];
            front = new RoomObject[total];
            frontIndices = new int[total];

            int behindCount = 0;
            int middleCount = 0;
            int frontCount = 0;

            for (int i = 0; i < total; i++) {
                RoomObject item = (RoomObject) hits.elementAt(i);
                String idStr = (String) hitIndices.elementAt(i);
                int idx = Integer.parseInt(idStr);

                int depth = item.getDepth();
                switch (depth) {
                case -1:
                    behind[i] = item;
                    behindIndices[i] = idx;
                    behindCount++;
                    break;
                case 0:
                    middle[i] = item;
                    middleIndices[i] = idx;
                    middleCount++;
                    break;
                case 1:
                    front[i] = item;
                    frontIndices[i] = idx;
                    frontCount++;
                    break;
                }
            }

            RoomObject[] pick = null;
            RoomObject finalPick = null;
            int selectedIdx = -1;
            int[] pickIdx = null;

            // Choose best depth list (front > middle > behind) and pick first non-null
            if (frontCount > 0) {
                pick = front;
                pickIdx = frontIndices;
            }
            else if (middleCount > 0) {
                pick = middle;
                pickIdx = middleIndices;
            }
            else if (behindCount > 0) {
                pick = behind;
                pickIdx = behindIndices;
            }

            for (int j = 0; j < total; j++) {
                if ((finalPick = pick[j]) != null) {
                    selectedIdx = pickIdx[j];
                    break;
                }
            }

            if (selectedIdx >= 0) {
                selectIndex(selectedIdx);
                return selectedItem;
            }

            return null;
        }

        return null;
    }

    private boolean selectIndex(int idx)
    {
        if (!items[idx].isExcluded() && items[idx].isVisible()) {
            selectedIndex = idx;
            selectedItem = items[idx];
            updateScroll();
            return true;
        }
        return false;
    }

    /**
     * Sets a marker on the chat item with a given id (kind 4, the avatar image, is taken from every other item).
     */
    public final ChatItem setItemMarker(String raw, int marker)
    {
        String[] tokens = BoardData.split(raw);
        int id = Integer.parseInt(tokens[0]);

        String image = null;
        if (tokens.length > 1)
            image = tokens[1];

        ChatItem marked = null;

        for (int i = 0; i < itemCount; i++) {
            int idx = i;
            ChatItem user = null;
            if (i >= 0 && idx < itemCount) {
                if (items[idx] instanceof ChatItem == true) 
                    user = (ChatItem) items[idx];
            }

            if (user == null)
                continue;

            if (marker == 4) {
                if (user.getMarker() == 4)
                    user.setMarkerOnly(2);
                if (user.getId() == id) {
                    user.setMarker(marker, image);
                    marked = user;
                }
                continue;
            }

            if (user.getId() == id) {
                user.setMarker(marker, image);
                return user;
            }
        }

        return marked;
    }

    public final ChatItem setItemCaption(String raw)
    {
        String[] tokens = BoardData.split(raw);
        int id = Integer.parseInt(tokens[0]);

        ChatItem item;
        if ((item = findItemById(id)) != null)
            item.setCaption(tokens[1]);
        return item;
    }

    public final void stopWeather()
    {
        weather.release ();
    }

    /**
     * Sets the weather from a code: 1 snow, 2 none, 3 other.
     */
    public final void setWeather(String raw)
    {
        String[] tokens = BoardData.split(raw);
        int code = BoardData.parseCode(tokens[0]);

        weather.release ();

        if (code == 1) {
            weather.setMode (1);
            return;
        }
        else if (code == 2) {
            weather.restart ();
            return;
        }
        else if (code == 3) {
            weather.setMode (2);
        }
        
    }

    public final void restartWeather()
    {
        weather.restart ();
    }

    /**
     * Returns true when two characters are "close enough" given a tolerance.
     */
    public static boolean closeEnough(char a, char b, int skinId) 
    {
        if (Math.abs(a - b) <= skinId + ChatItem.colorAt(skinId)) 
            return true;
        return false;
    }

    /**
     * Parses gradient triplets and, if present, the tile for the background strip.
     */
    public final void setBackground(String rawSettings)
    {
        stripShown = false;

        String[] tokens = BoardData.split(rawSettings);

        int count = tokens.length;
        int gradientLen = count - (count % 3);

        gradientSpec = new int[gradientLen];
        for (int i = 0; i < gradientLen; i++) {
            gradientSpec[i] = BoardData.toInt(tokens[i]);
        }

        // If remainder != 0 => the last entry selects the strip tile
        if (count % 3 != 0) {
            stripShown = true;
            int resourceId;
            if ((resourceId = BoardData.parseCode(tokens[count - 1])) < 0) {
                stripTile = ResourceManager.findImageItem(1, true, true);
                return;
            }

            ResourceManager.addLoadFlags(4);
            stripTile = ResourceManager.findImageItem(resourceId, true, true);
        }
        else if (count > 3) {
            if (tokens[count - 1].equals("0") || tokens[count - 2].equals("0") || tokens[count - 3].equals("0")) {
                stripShown = true;
                stripTile = ResourceManager.findImageItem(1, true, true);
            }
        }
    }

    // ------------   Sprites   ------------

    /**
     * Loads sprite decor objects (image holders) and places them with (x,y,alpha).
     * Format: [resourceName, x, y, alpha] repeated N times (at most 20).
     */
    public final void setSprites(String rawSettings)
    {
        if (sprites == null) {
            sprites = new ImageHolder[20];
            spriteX = new int[20];
            spriteY = new int[20];
        }

        // Release old resources
        if (spriteCount > 0) {
            for (int i = 0; i < spriteCount; i++) {
                ResourceManager.releaseImage(sprites[i].getName());
            }
        }

        String[] tokens = BoardData.split(rawSettings);
        int count;
        if ((count = tokens.length / 4) > 20)
            count = 20;

        for (int i = 0; i < count; i++) {
            try {
                int x, y, alpha;

                ResourceManager.addLoadFlags(4);
                sprites[i] = new ImageHolder(tokens[(i << 2) + 0], false);
                x = Integer.parseInt(tokens[(i << 2) + 1]);
                y = Integer.parseInt(tokens[(i << 2) + 2]);

                placeSprite(i, x, y, true);
                alpha = Integer.parseInt(tokens[(i << 2) + 3]);
                sprites[i].setAnchor(alpha);
            }
            catch (Exception e) {
            }
        }

        spriteCount = count;
        spritesAdvanced = false;
    }

    /** Sets a single sprite position (percent-based X/Y). */
    private void placeSprite(int index, int x, int y, boolean forceAll)
    {
        if (!forceAll && (index < 0 || index >= spriteCount)) 
            return;

        spriteX[index] = x;
        spriteY[index] = y;

        int py = y;
        if (py < 7)
            py = 7;
        if (py > 98)
            py = 98;
        py -= 7;

        int x2 = x * width / 100;
        int y2 = py * height / 91;

        sprites[index].setPosition(x2, y2);
    }

    // --- State helpers ---

    public final boolean isOwnSelected()
    {
        if (selectedItem == ownItem) return true;
        return false;
    }

    public final ChatItem getOwnItem()
    {
        return ownItem;
    }

    private String title;

    // =========================
    // ===== ItemMenu (objects) 
    // =========================

    /**
     * Adds an object: id, kind, position, room, and its parts (slots, then view and position of each).
     */
    public final ItemMenu addObject(String rawSpec, String caption) 
    {
        String[] data = BoardData.split(rawSpec);

        int idx = 0;
        int id = Integer.parseInt(data[idx++]);
        int kind = Integer.parseInt(data[idx++]);
        int m = (int) Float.parseFloat(data[idx++]);
        GalaxyCanvas.isActive();
        int x = m;
        m = -(int) Float.parseFloat(data[idx++]);
        GalaxyCanvas.isActive();
        int y = m;
        int room = Integer.parseInt(data[idx++]);

        int partCount = Integer.parseInt(data[idx++]);
        if (partCount < 0 || partCount > (data.length - idx) / 4)
            throw new IllegalArgumentException();

        int[] partSlots = new int[partCount];
        int[] partViews = new int[partCount];
        int[][] partPositions = new int[partCount][2];

        for (int i = 0; i < partCount; i++) 
            partSlots[i] = Integer.parseInt(data[idx++]);
        for (int i = 0; i < partCount; i++) {
            partViews[i] = Integer.parseInt(data[idx++]);

            int[] cell = partPositions[i];
            int val = Integer.parseInt(data[idx++]);
            GalaxyCanvas.isActive();
            cell[0] = val;

            cell = partPositions[i];
            val = Integer.parseInt(data[idx++]);
            GalaxyCanvas.isActive();
            cell[1] = val;
        }

        ItemMenu menu = new ItemMenu(id, caption, kind, room, x, y, partSlots, partViews, partPositions);
        attachObject(menu);
        return menu;
    }

    /** Moves an object to a new position (Y is negated). */
    public final void moveObject(String raw)
    {
        String[] tokens = BoardData.split(raw);
        int id = Integer.parseInt(tokens[0]);
        ItemMenu object;
        if ((object = findObject(id)) == null)
            return;

        float fx = Float.parseFloat(tokens[1]);
        GalaxyCanvas.isActive();

        float fy = -Float.parseFloat(tokens[2]);
        GalaxyCanvas.isActive();

        object.setPosition(fx, fy);
    }

    /**
     * Makes an existing object jump to (x, y) at the given speed over the given time.
     */
    public final void jumpObject(String raw)
    {
        String[] tokens = BoardData.split(raw);
        int id = Integer.parseInt(tokens[0]);
        ItemMenu object;
        if ((object = findObject(id)) == null) 
            return;

        int x = (int) Float.parseFloat(tokens[1]);
        GalaxyCanvas.isActive();

        int y = -(int) Float.parseFloat(tokens[2]);
        GalaxyCanvas.isActive();

        int speed = (int) Float.parseFloat(tokens[3]);
        GalaxyCanvas.isActive();

        int duration = Integer.parseInt(tokens[4]);
        object.moveTo(x, y, speed, duration);
    }

    /**
     * Sets the visible parts (the state) of an existing object.
     */
    public final void setObjectParts(String raw)
    {
        String[] tokens = BoardData.split(raw);

        int idx = 0;
        int id = Integer.parseInt(tokens[idx++]);
        ItemMenu object;
        if ((object = findObject(id)) == null)
            return;

        int count = Integer.parseInt(tokens[idx++]);
        if (count < 0 || count > tokens.length - idx)
            throw new IllegalArgumentException();
        int[] indices = new int[count];

        for (int i = 0; i < count; i++)
            indices[i] = Integer.parseInt(tokens[idx++]);

        object.setParts(indices);
    }

    public static void addObjectState(String raw)
    {
        ItemMenu.load(raw);
    }

    /**
     * Sets the room an object belongs or leads to.
     */
    public final void setObjectRoom(String raw)
    {
        String[] parts = BoardData.split(raw);
        int id = Integer.parseInt(parts[0]);
        ItemMenu object;
        if ((object = findObject(id)) != null) {
            int room = Integer.parseInt(parts[1]);
            object.setRoom(room);
        }
    }

    /**
     * Animates an object between two points over a duration (Y values are negated).
     */
    public final void animateObject(String raw)
    {
        String[] parts = BoardData.split(raw);
        int id = Integer.parseInt(parts[0]);
        ItemMenu object;
        if ((object = findObject(id)) == null)
            return;

        float x0 = Float.parseFloat(parts[1]);
        GalaxyCanvas.isActive();

        float y0 = -Float.parseFloat(parts[2]);
        GalaxyCanvas.isActive();

        float x1 = Float.parseFloat(parts[3]);
        GalaxyCanvas.isActive();

        float y1 = -Float.parseFloat(parts[4]);
        GalaxyCanvas.isActive();

        int duration = Integer.parseInt(parts[5]);
        object.animateTo(x0, y0, x1, y1, duration);
    }

    private ItemMenu findObject(int id) 
    {
        return (ItemMenu) findItem(id, 2);
    }

    /**
     * Removes an object by id and drops its kind's menu rows if no other object of that kind is left.
     */
    public final RoomObject removeObject(int id) 
    {
        ItemMenu object;
        if ((object = findObject(id)) == null)
            return null;

        RoomObject removed = removeItemOfMode(id, 2);
        dropMenuRows(object.getKind(), true);
        return removed;
    }

    /**
     * Removes all objects of a kind and fixes the selection index.
     */
    public final Vector removeObjectsOfKind(int kind) 
    {
        int newSelectedIndex = selectedIndex;
        Vector removedItems = new Vector();

        for (int i = 0; i < itemCount; i++) {
            ItemMenu object;
            if ((items[i] instanceof ItemMenu) && (object = (ItemMenu) items[i]).getKind() == kind) {
                for (int j = i; j < itemCount - 1; j++) {
                    items[j] = items[j + 1];

                    if (newSelectedIndex == j + 1)
                        newSelectedIndex = j;
                }
                items[itemCount - 1] = null;
                itemCount--;
                i--;
                removedItems.addElement(object);
            }
        }

        if (newSelectedIndex != selectedIndex || removedItems.contains(selectedItem)) {
            if (!stepSelection(newSelectedIndex - 1, 1) && !stepSelection(newSelectedIndex, -1))
                selectedItem = null;
        }

        dropMenuRows(kind, false);
        return removedItems;
    }

    public final ItemMenu getSelectedObject()
    {
        if (selectedItem != null && selectedItem instanceof ItemMenu)
            return (ItemMenu) selectedItem;
        return null;
    }

    public static void addObjectMenuRow(String raw, String text)
    {
        String[] tokens = BoardData.split(raw);
        int id = BoardData.parseCode(tokens[0]);

        int index1 = raw.indexOf(' ');
        int index2 = raw.indexOf(' ', index1 + 1);
        String remainder = raw.substring(index2 + 1);

        ItemMenu.storeMenuRow(id, remainder, text);
    }

    /** Finds the first object of the given kind. */
    public static ItemMenu findObjectOfKind(int kind)
    {
        for (int i = 0; i < itemCount; i++) {
            ItemMenu object;
            if ((items[i] instanceof ItemMenu) && (object = (ItemMenu) items[i]).getKind() == kind)
                return object;
        }
        return null;
    }

    public static String getKindCaption(int kind)
    {
        ItemMenu object;
        if ((object = findObjectOfKind(kind)) != null)
            return object.getCaption();

        // fallback label when no object of that kind is found
        return "<unknown>";
    }

    public static Vector listObjectKinds()
    {
        Vector ids = new Vector();
        for (int i = 0; i < itemCount; i++) {
            String sid;
            if ((items[i] instanceof ItemMenu) 
                    && !ids.contains(sid = String.valueOf(((ItemMenu) items[i]).getKind())))
                ids.addElement(sid);
        }
        return ids;
    }

    private static void dropMenuRows(int kind, boolean ifUnused)
    {
        if (ifUnused == true) {
            boolean found = false;
            for (int i = 0; i < itemCount; i++) {
                if ((items[i] instanceof ItemMenu) && ((ItemMenu) items[i]).getKind() == kind) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ItemMenu.removeMenuRows(kind);
                ChatItem.removeMenuRows(kind);
            }
        }
        else {
            ItemMenu.removeMenuRows(kind);
            ChatItem.removeMenuRows(kind);
        }
    }

    /**
     * Selects the chat item with the given id, or the object with that id if there is no such chat item.
     */
    public final void selectUserOrObject(String raw)
    {
        String[] tokens = BoardData.split(raw);
        int id = BoardData.parseCode(tokens[0]);

        if (selectItemById(id) == null) {
            selectItem(id, 2);
        }
    }

    public static void cinitclone()
    {
        droppedItems = new Vector();
    }
}
