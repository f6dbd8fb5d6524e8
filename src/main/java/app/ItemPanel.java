package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;
import app.galaxy.GameSettings;
import app.galaxy.TextLine;

/**
 * Horizontally scrolling panel holding chat items and line overlays.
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
    public static Tile scrollbar;

    private ParticleField softKeys;

    /** Currently selected item (chat item or line). */
    private RoomObject selectedItem;

    /** Visible items kept by {@link #clearItems()} for painting. */
    private RoomObject[] savedItems;

    /** Caption of the selected item at the time {@link #savedItems} was filled. */
    private String savedSelectedKey;

    /** Chat item whose group matches {@link #focusId}. */
    private ChatItem lastItem;

    /** Group id that should be used for focus/selection logic. */
    private int focusId;

    /** Items removed during the last refresh because they reported 1. */
    private static Vector overlays;

    // --- Label caches ---
    private final TextLine labelCache = new TextLine("", width, 4);
    private final TextLine labelCache2 = new TextLine("", width, 4);
    private String cachedKey;
    private String labelKey;
    private String labelText;
    private int cacheWidth;
    private int cacheHeight;

    // --- Background gradient / icon strip ---
    private boolean iconsActive;
    /** Gradient descriptor triplets: [colorA, colorB, height%]. */
    private int[] gradientSpec;
    private int counter = 0;
    private String counterText = "0";
    /** Absolute X scroll offset of the content. */
    public static int scrollX;
    /** Bottom edge of the panel, passed to items when painting. */
    public static int scrollY;
    /** Whether the panel auto-adjusts scroll to keep the selected item centered. */
    private boolean autoScroll = true;
    private final Object lock = new Object();

    // --- Decoratives ---
    private ImageHolder[] sprites;
    private int spriteCount;
    private int[] spriteX;
    private int[] spriteY;
    private boolean spritesInvalid;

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
        scrollbar = ResourceManager.findImageItem(1, false, false);
        softKeys = new ParticleField();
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
        scrollY  = originY + height;
        softKeys.setBounds(originX, originY, width, height);
        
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

    public final int getWidth2()
    {
        return width;
    }

    public final boolean contains(int x, int y)
    { 
        return HitTest.contains(originX, originY, width, height, x, y); 
    }


    // --- Item management ---

    /**
     * Adds a new item or updates an existing one if its group matches the focus item.
     * If the focus group already has a ChatItem, fields like level, tag and state are preserved.
     */
    private ChatItem attachItem(ChatItem item, boolean autoSort)
    {
        int groupId = item.getGroupId();

        boolean isNew = true;

        if (groupId == focusId) {
            if (lastItem != null) {
                item.copyFrom(lastItem);
                item.setLevel(lastItem.getLevel());
                item.setTag(lastItem.getTag());
                isNew = false;
            }

            lastItem = item;
            lastItem.setHighlighted(false);
        }

        if (isNew == true) {
            removeItem(groupId);
            addItem(item);
            counterText = String.valueOf(++counter);
        }
        else 
            replaceItem(groupId, item);

        if (autoSort == true) 
            sortItems();

        return item;
    }

    /**
     * Adds a line to the list of items, replacing any line with the same id.
     */
    private ItemMenu addOverlay(ItemMenu menu) 
    {
        removeLineById(menu.getGroupId());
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
        RoomObject removedItem = moveSelection(id, 1);

        if (itemCount < before) 
            counterText = String.valueOf(--counter);

        if (removedItem != null) ((ChatItem) removedItem).removeAllChildren();
        return removedItem;
    }

    private void replaceItem(int id, ChatItem item)
    {
        synchronized(lock) {
            for (int i = 0; i < itemCount; i++) {
                if (items[i] instanceof ChatItem) {
                    if (items[i].getGroupId() == id) {
                        items[i] = item;
                        break;
                    }
                }
            }
        }
    }

    public final String getCounterText()
    {
        return counterText;
    }

    /**
     * Removes an item matching group id and mode, keeps selection valid if possible.
     * Returns the removed item (or null if none found or the list became empty).
     */
    private RoomObject moveSelection(int id, int mode) 
    {
        if (itemCount == 0) 
            return null;

        int removedIndex = -1;
        RoomObject removed = null;

        synchronized(lock) 
        {
            for (int i = 0; i < itemCount; i++) {
                if (items[i].getGroupId() == id && items[i].getMode() == mode) {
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

    public final void setFocusId(int v)
    {
        focusId = v;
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
            item.setGroupId(Integer.parseInt(data[idx++]));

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
                        int x = Integer.parseInt(data[idx++]);
                        GalaxyCanvas.isActive();
                        int y = x;
                        x = Integer.parseInt(data[idx++]);
                        GalaxyCanvas.isActive();
                        int scale = x;
                        int alpha = Integer.parseInt(data[idx++]);
                        // Fifth ring value is skipped
                        idx++;

                        ImageHolder ringImage = new ImageHolder(new Tile(resId));
                        ringImage.setPosition(y, scale);
                        ringImage.setAnchor(alpha);
                        anim.add(ringImage);
                    }
                    item.addChild(anim);
                }
                else {
                    // If rings are disabled, skip parameters (5 per ring) and use the default frames.
                    item.setFrames(ChatItem.skinVariant, ChatItem.skinId);
                    idx += ringCount * 5;
                }
            }

            int hideMask = Integer.parseInt(data[idx++]);
            GalaxyCanvas.isActive();
            item.setHideFlags(0, 0, hideMask, 0);

            if (hasOrbitRing) {
                item.setInteractive(true);
                item.layoutBubble();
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

            ChatItem stored = attachItem(item, false);
            list.addElement(stored);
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
     * Looks for a chat item by its group id and triggers a blink animation.
     */
    public final void selectById(String raw)
    {
        String[] fields = BoardData.split(raw);

        int id = Integer.parseInt(fields[0]);
        ChatItem item;
        if ((item = findItemById(id)) == null)
            return;

        int blinkCount = Integer.parseInt(fields[1]);

        boolean start = true;
        if (item == lastItem && !isVisible(item))
            start = false;

        blinkCount = guardIndex(blinkCount);
        item.showBlink(blinkCount, start);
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

        int id = stored.getGroupId();
        if (id == focusId) selectItemById(focusId);

        if (isVisible(stored)) stored.stopFlash();

        return stored;
    }

    /**
     * Applies size values to existing chat items using pairs of id + size.
     */
    public final void setItemValues(String raw) 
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
    public final ChatItem updateItem(String rawValues)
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
            setItemState(item, 1);
        }
        return item;
    }

    /**
     * If an item is visible, trigger a flash animation.
     * Otherwise remove it from the list.
     */
    public final void setItemState(ChatItem item, int flashState)
    {
        if (isVisible(item))
            item.startFlash(flashState);
        else
            removeItem(item.getGroupId());
    }

    /**
     * Updates item position from a compact position string.
     */
    public final void positionItem(String raw)
    {
        String[] fields = BoardData.split(raw);
        int id = Integer.parseInt(fields[1]);
        ChatItem item;
        if ((item = findItemById(id)) != null) {
            int textId = Integer.parseInt(fields[0]);
            int x = Integer.parseInt(fields[2]);
            int y = Integer.parseInt(fields[3]);
            int h = Integer.parseInt(fields[4]);
            item.moveTo(textId, x, y, h);
        }
    }

    /**
     * Stores text for a chat item id when the second field is 0.
     * The stored text is everything after the second space of rawValues.
     */
    public static void updateItemText(String rawValues, String newText)
    {
        String[] fields = BoardData.split(rawValues);
        int id = Integer.parseInt(fields[0]);
        int kind = Integer.parseInt(fields[1]);

        if (kind == 0) {
            int index1 = rawValues.indexOf(' ');
            int index2 = rawValues.indexOf(' ', index1 + 1);
            String remainder = rawValues.substring(index2 + 1);

            ChatItem.addItem(id, remainder, newText);
        }
    }

    /**
     * Removes a chat item from the list.
     */
    public final void dropItem(ChatItem item)
    {
        if (item == null)
            return;

        removeItem(item.getGroupId());
        sortItems();
    }

    /**
     * Starts a shake animation for the given chat item.
     */
    public final void activateItem(ChatItem item)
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
        labelText = null;
        // Decide what we draw:
        //  - normal: all items
        //  - "saved" mode: only the items kept by clearItems()
        if (savedItems == null) {
            drawOrder = items;
            drawCount = itemCount;

            // In normal mode the tooltip label comes from the selected caption
            if (selectedItem != null && selectedItem.enabled) 
                labelText = selectedItem.getCaption();
        }
        else {
            drawOrder = savedItems;
            drawCount = savedItems.length;

            labelText = savedSelectedKey;
        }

        
        // --- Background gradient (piecewise vertical gradient) ---
        {
            Graphics gfx = g;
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
                    gfx.setColor(curR / 1000, curG / 1000, curB / 1000);
                    gfx.drawLine(startX, line, endX, line);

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
        // If enabled, tile the scrollbar tile horizontally with offset relative to scrollX.
        if (iconsActive) {
            Graphics gfx = g;
            ItemPanel p = this;
            int tileWidth = scrollbar.getWidth();

            if (tileWidth != 0) {
                // Modulo scroll X keeps tiling continuous while scrolling
                int startX = scrollX % tileWidth;
                if (startX > 0)
                    startX -= tileWidth;

                int rowY = p.originY + 5;
                int toX = p.width;

                for (int x = startX; x < toX; x += tileWidth) 
                    scrollbar.drawUntransformed(gfx, x, rowY, 0);
            }
        }

        // --- Optional sprites (decor) ---
        Graphics gfx = g;
        ItemPanel p = this;

        for (int i = 0; i < p.spriteCount; i++)
            p.sprites[i].draw(gfx, p.originX, p.originY);

        softKeys.paintBack(g);

        try {
            // 1) Lines at depth -1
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
            int thresholds = 0;
            int tiers = ChatItem.levelThresholds.length;

            for (int tier = 0; tier <= tiers; tier++) {
                int low;
                if (tier - 1 < 0)
                    low = 0;
                else
                    low = ChatItem.levelThresholds[tier - 1];

                if (tier < tiers)
                    thresholds = ChatItem.levelThresholds[tier];

                for (int i = 0; i < drawCount; i++) {
                    if (drawOrder[i] == selectedItem || 
                            !(drawOrder[i] instanceof ChatItem))
                        continue;

                    ChatItem chat = (ChatItem) drawOrder[i];
                    int itemsize = chat.getSize();

                    // Tier match logic: include tier range [low, high) and also the last tier to include anything >= low
                    if ((itemsize >= low && itemsize < thresholds) || 
                            ((tier == tiers) && (itemsize >= low))) {
                        paintSelectable(g, chat);
                    }
                }
            }
            if (selectedItem != null) {
                if (selectedItem instanceof ChatItem)
                    paintSelectable(g, (ChatItem) selectedItem);
            }

            // 3) Per tier: chat items outside the tier range, lines at depth 0 and other items
            for (int tier = 0; tier < tiers; tier++) {
                int low;
                if (tier - 1 < 0)
                    low = 0;
                else
                    low = ChatItem.levelThresholds[tier - 1];

                if (tier < tiers)
                    thresholds = ChatItem.levelThresholds[tier];

                for (int i = drawCount - 1; i >= 0; i--) {

                    if (drawOrder[i] == selectedItem)
                        continue;
                    // Only lines at depth 0 are drawn here
                    if (drawOrder[i] instanceof ItemMenu) {
                        if (drawOrder[i].getDepth() != 0) {
                            continue;
                        }
                    }

                    if ((drawOrder[i] instanceof ChatItem)) {
                        ChatItem item = (ChatItem) drawOrder[i];
                        int width = item.getSize();

                        if (width >= low && width < thresholds) {
                            continue;
                        }

                        if (tier == tiers && width < low)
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

            // 4) Lines at depth 1 on top
            for (int i = drawCount - 1; i >= 0; i--) {
                if (drawOrder[i] instanceof ItemMenu) {
                    ItemMenu box = (ItemMenu) drawOrder[i];
                    int h = box.getDepth();
                    if (h == 1) {
                        paintItem(g, drawOrder[i]);
                    }
                }
            }

            if (selectedItem != null) {
                if (selectedItem instanceof ItemMenu) {
                    ItemMenu box = (ItemMenu) selectedItem;
                    int h = box.getDepth();
                    if (h == 1) {
                        paintItem(g, selectedItem);
                    }
                }
            }

            // 5) Tooltip text at the top of the panel
            if (drawTooltipText == true && labelText != null) {
                labelCache2.setText(labelText);
                labelCache2.layout();

                int labelX = originX;
                int labelY = originY;

                ChatData.drawString(g, labelCache2.getText(), labelX + width / 2, labelY, 1, 4);
            }

            softKeys.paint (g);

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
        if (labelCache.getText() == null) return;

        int labelY = originY + height + margin;
        ChatData.drawString(g, labelCache.getText(), width / 2, labelY, 1, 4);
    }

    public final String getLabel()
    {
        return labelCache.getText();
    }

    public final void paintItems(Graphics g)
    {
        if (savedItems != null) return;

        for (int i = itemCount - 1; i >= 0; i--) {
            if (items[i] instanceof ChatItem == true) {
                if (isVisible(items[i])) 
                    ((ChatItem) items[i]).paintFlash(g, scrollX, scrollY);
            }
        }
    }

    private void paintSelectable(Graphics g, ChatItem item)
    {
        if (isVisible(item)) 
            item.paintIcons(g, scrollX, scrollY);
    }

    private boolean paintItem(Graphics g, RoomObject item)
    {
        if (isVisible(item)) {
            item.paint(g, scrollX, scrollY);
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
                    savedSelectedKey = selectedItem.getCaption();
            }
        }

        for (int i = 0; i < itemCount; i++)
            items[i] = null;

        itemCount = 0;
        selectedItem = null;
        selectedIndex = 0;
        lastItem = null;
        counter = 0;
    }

    /** Resets the panel state (saved items, sprites, gradient) and releases resources. */
    public final void reset()
    {
        // Release resources referenced by items
        Vector names = new Vector();
        collectStrings(names);
        savedItems = null;
        savedSelectedKey = null;
        sprites = null;
        spriteCount = 0;
        gradientSpec = null;
        iconsActive = false;

        softKeys.release ();
        softKeys.restart ();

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

        boolean selected;
        if (!(selected = selectIndex(fromIndex + direction)))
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
        if (!overlays.isEmpty())
            overlays.removeAllElements();

        boolean needsResort = false;
        boolean dirty = false;

        int i = 0;
        while (i < itemCount) {
            if (refreshScreen == true && isVisible(items[i]))
                items[i].layoutIfDirty();
            
            int ret = items[i].update();
            
            // 1 => collect and remove (the next item moves into this index)
            if (ret == 1) {
                overlays.addElement(items[i]);
                int id = items[i].getGroupId();
                removeItem(id);
                needsResort = true;
                continue;
            }
            // 2 => structural change (resort)
            else if (ret == 2) 
                needsResort = true;

            dirty |= items[i].isNeedsLayout();
            if (items[i] instanceof ChatItem) {
                if (((ChatItem) items[i]).getGroupId() == focusId) 
                    dirty |= ((ChatItem) items[i]).isBlinking();
            }
            i++;
        }

        if (refreshScreen == true && !spritesInvalid && !dirty) {
            for (int j = 0; j < spriteCount; j++)
                sprites[j].reloadImage();
            spritesInvalid = true;
        }

        if (needsResort)
            sortItems();

        updateScroll();
        if (refreshScreen == true) softKeys.update ();

        ChatItem focus;
        if ((focus = getSelectedItem()) == null) {
            labelKey = null;
            labelCache.setValue(null, 0);
            cachedKey = null;
            return selectedItem;
        }

        labelKey = focus.getName();
        if (labelKey == null || labelKey.length() == 0) {
            labelKey = null;
            labelCache.setValue(null, 0);
            cachedKey = null;
            return selectedItem;
        }

        boolean keyChanged;
        if ((keyChanged = !BoardData.equals(cachedKey, labelKey)) || (cacheWidth != GalaxyCanvas.chatPanel.getLimit())) {
            labelCache.clear();
            cacheWidth = GalaxyCanvas.chatPanel.getLimit();
            if (cacheWidth > 10) {
                labelCache.setValue(labelKey, cacheWidth);
                cachedKey = labelKey;
                if (labelCache.isWrapped() == false)
                    cacheHeight = cacheWidth;
                else
                    cacheHeight = labelCache.getLineCount();
            }
        }

        labelCache.layout();
        return selectedItem;
    }

    public final int getCachedHeight()
    {
        return cacheHeight;
    }

    public static Vector getOverlays()
    {
        return overlays;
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
    public final void setRefreshEnabled(boolean enabled)
    {
        autoScroll = enabled;
    }

    // --- Lookups ---

    private RoomObject findItem(int groupId, int mode)
    {
        synchronized(lock) {
            for (int i = 0; i < itemCount; i++) {
                if (items[i].isFocusable()) 
                    continue;

                if (items[i].getGroupId() == groupId && items[i].getMode() == mode)
                    return items[i];
            }
            return null;
        }
    }

    public final ChatItem findItemById(int groupId) 
    {
        return (ChatItem) findItem(groupId, 1);
    }

    public final ChatItem findItemByName(String name) 
    {
        for (int i = 0; i < itemCount; i++) {
            if (items[i].isFocusable() == true) 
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

    public final void updateItemValues(String raw)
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

    public final void updateItemKind(String raw)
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
                item.setInteractive(true);
                return;
            }

            // If rings disabled, revert to default frames
            item.setFrames(ChatItem.skinVariant, ChatItem.skinId);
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

    public final ChatItem selectItemById(int key)
    {
        return (ChatItem) selectItem(key, 1);
    }

    /**
     * Selects a widget by group id + mode, then updates scroll.
     */
    private RoomObject selectItem(int groupId, int mode) 
    {
        RoomObject found = null;
        for (int i = 0; i < itemCount; i++) {
            if (items[i].isFocusable()) 
                continue;

            if (items[i].getGroupId() == groupId && items[i].getMode() == mode) {
                found = items[i];
                selectedIndex = i;
                break;
            }
        }

        if (found != null) {
            selectedItem = found;
            updateScroll();

            // If it is the focused chat item, remember it for update flows
            if (groupId == focusId) 
                lastItem = (ChatItem) found;
        }

        return found;
    }

    private RoomObject[] drawOrder;

    /**
     * Collects the resource names used by items and sprites so they can be released.
     */
    private void collectStrings(Vector out) 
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

    /** Finds all chat items under a screen point (current scroll state). */
    public static Vector findItemsAt(int x, int y)
    {
        Vector out = new Vector();
        for (int i = 0; i < itemCount; i++) {
            if (items[i] instanceof ChatItem == true) {
                if (((ChatItem) items[i]).hitTest(x, y, scrollX, scrollY) == true)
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
        RoomObject[] candidatesC = null;
        int[] indicesC = null;
        RoomObject[] candidatesB = null;
        int[] indicesB = null;
        RoomObject[] candidatesM = null;
        int[] indicesM = null;

        Vector hits = new Vector();
        Vector selector = new Vector();

        for (int i = 0; i < itemCount; i++) {
            if (items[i].containsPoint(screenX, screenY, scrollX, scrollY)) {
                hits.addElement(items[i]);
                selector.addElement(String.valueOf(i));
            }
        }

        int total = selector.size();
        if (total == 1) {
            String v = (String) selector.firstElement();
            int index = Integer.parseInt(v);
            selectIndex(index);
            return selectedItem;
        }

        if (total > 1) {
            // Build separate candidate lists by item depth
            candidatesC = new RoomObject[total];
            indicesC = new int[total];
            candidatesB = new RoomObject[total];
            indicesB = new int[total];
            candidatesM = new RoomObject[total];
            indicesM = new int[total];

            int counterC = 0;
            int counterB = 0;
            int counterM = 0;

            for (int i = 0; i < total; i++) {
                RoomObject item = (RoomObject) hits.elementAt(i);
                String idStr = (String) selector.elementAt(i);
                int idx = Integer.parseInt(idStr);

                int mode = item.getDepth();
                switch (mode) {
                case -1:
                    candidatesC[i] = item;
                    indicesC[i] = idx;
                    counterC++;
                    break;
                case 0:
                    candidatesB[i] = item;
                    indicesB[i] = idx;
                    counterB++;
                    break;
                case 1:
                    candidatesM[i] = item;
                    indicesM[i] = idx;
                    counterM++;
                    break;
                }
            }

            RoomObject[] pick = null;
            RoomObject finalPick = null;
            int selectedIdx = -1;
            int[] pickIdx = null;

            // Choose best depth list (M > B > C) and pick first non-null
            if (counterM > 0) {
                pick = candidatesM;
                pickIdx = indicesM;
            }
            else if (counterB > 0) {
                pick = candidatesB;
                pickIdx = indicesB;
            }
            else if (counterC > 0) {
                pick = candidatesC;
                pickIdx = indicesC;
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
        if (!items[idx].isFocusable() && items[idx].isVisible()) {
            selectedIndex = idx;
            selectedItem = items[idx];
            updateScroll();
            return true;
        }
        return false;
    }

    /**
     * Applies a "kind / state" update to chat items matching a given group id.
     */
    public final ChatItem applyAction(String raw, int newKindId)
    {
        String[] tokens = BoardData.split(raw);
        int groupId = Integer.parseInt(tokens[0]);

        String extra = null;
        if (tokens.length > 1)
            extra = tokens[1];

        ChatItem stored = null;

        for (int i = 0; i < itemCount; i++) {
            int idx = i;
            ChatItem con = null;
            if (i >= 0 && idx < itemCount) {
                if (items[idx] instanceof ChatItem == true) 
                    con = (ChatItem) items[idx];
            }

            if (con == null)
                continue;

            if (newKindId == 4) {
                if (con.getKind() == 4)
                    con.setKindOnly(2);
                if (con.getGroupId() == groupId) {
                    con.setKind(newKindId, extra);
                    stored = con;
                }
                continue;
            }

            if (con.getGroupId() == groupId) {
                con.setKind(newKindId, extra);
                return con;
            }
        }

        return stored;
    }

    public final ChatItem setItemText(String raw)
    {
        String[] tokens = BoardData.split(raw);
        int id = Integer.parseInt(tokens[0]);

        ChatItem item;
        if ((item = findItemById(id)) != null)
            item.setCaption(tokens[1]);
        return item;
    }

    public final void clearTransient()
    {
        softKeys.release ();
    }

    /**
     * Applies/clears soft key handling state based on a code.
     */
    public final void applySoftKeys(String raw)
    {
        String[] tokens = BoardData.split(raw);
        int code = BoardData.parseCode(tokens[0]);

        softKeys.release ();

        if (code == 1) {
            softKeys.setMode (1);
            return;
        }
        else if (code == 2) {
            softKeys.restart ();
            return;
        }
        else if (code == 3) {
            softKeys.setMode (2);
        }
        
    }

    public final void repaintSoftKeys()
    {
        softKeys.restart ();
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
    public final void setIcons(String rawSettings)
    {
        iconsActive = false;

        String[] tokens = BoardData.split(rawSettings);

        int count = tokens.length;
        int gradientLen = count - (count % 3);

        gradientSpec = new int[gradientLen];
        for (int i = 0; i < gradientLen; i++) {
            int v = BoardData.toInt(tokens[i]);
            gradientSpec[i] = v;
        }

        // If remainder != 0 => the last entry selects the strip tile
        if (count % 3 != 0) {
            iconsActive = true;
            int resourceId;
            if ((resourceId = BoardData.parseCode(tokens[count - 1])) < 0) {
                scrollbar = ResourceManager.findImageItem(1, true, true);
                return;
            }

            ResourceManager.addLoadFlags(4);
            scrollbar = ResourceManager.findImageItem(resourceId, true, true);
        }
        else if (count > 3) {
            if (tokens[count - 1].equals("0") || tokens[count - 2].equals("0") || tokens[count - 3].equals("0")) {
                iconsActive = true;
                scrollbar = ResourceManager.findImageItem(1, true, true);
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
                String name;
                ResourceManager.releaseImage(name = sprites[i].getName());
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
        spritesInvalid = false;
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

    public final boolean isSelectedFocus()
    {
        if (selectedItem == lastItem) return true;
        return false;
    }

    public final ChatItem getFocusedItem()
    {
        return lastItem;
    }

    private String title;

    // =========================
    // ===== ItemMenu ("Lines") 
    // =========================

    /**
     * Adds a line (anchor + links). Parses packed coordinate + endpoint info.
     */
    public final ItemMenu addLine(String rawSpec, String caption) 
    {
        String[] data = BoardData.split(rawSpec);

        int idx = 0;
        int id = Integer.parseInt(data[idx++]);
        int lineMode = Integer.parseInt(data[idx++]);
        int m = (int) Float.parseFloat(data[idx++]);
        GalaxyCanvas.isActive();
        int n = m;
        m = -(int) Float.parseFloat(data[idx++]);
        GalaxyCanvas.isActive();
        int mm = m;
        int style = Integer.parseInt(data[idx++]);

        int endpointCount = Integer.parseInt(data[idx++]);
        if (endpointCount < 0 || endpointCount > (data.length - idx) / 4)
            throw new IllegalArgumentException();

        int[] endpointX = new int[endpointCount];
        int[] endpointY = new int[endpointCount];
        int[][] box = new int[endpointCount][2];

        for (int i = 0; i < endpointCount; i++) 
            endpointX[i] = Integer.parseInt(data[idx++]);
        for (int i = 0; i < endpointCount; i++) {
            endpointY[i] = Integer.parseInt(data[idx++]);

            int[] cell = box[i];
            int val = Integer.parseInt(data[idx++]);
            GalaxyCanvas.isActive();
            cell[0] = val;

            cell = box[i];
            val = Integer.parseInt(data[idx++]);
            GalaxyCanvas.isActive();
            cell[1] = val;
        }

        ItemMenu menu = new ItemMenu(id, caption, lineMode, style, n, mm, endpointX, endpointY, box);
        addOverlay(menu);
        return menu;
    }

    /** Moves a line anchor to a new position (Y is negated). */
    public final void moveLine(String raw)
    {
        String[] tokens = BoardData.split(raw);
        int id = Integer.parseInt(tokens[0]);
        ItemMenu line;
        if ((line = findLine(id)) == null)
            return;

        float fx = Float.parseFloat(tokens[1]);
        GalaxyCanvas.isActive();

        float fy = -Float.parseFloat(tokens[2]);
        GalaxyCanvas.isActive();

        line.setPosition(fx, fy);
    }

    /**
     * Moves an existing line with three coordinates and a line type.
     */
    public final void setLineBox(String raw)
    {
        String[] tokens = BoardData.split(raw);
        int id = Integer.parseInt(tokens[0]);
        ItemMenu line;
        if ((line = findLine(id)) == null) 
            return;

        int m1 = (int) Float.parseFloat(tokens[1]);
        GalaxyCanvas.isActive();

        int m2 = -(int) Float.parseFloat(tokens[2]);
        GalaxyCanvas.isActive();

        int m3 = (int) Float.parseFloat(tokens[3]);
        GalaxyCanvas.isActive();

        int lineType = Integer.parseInt(tokens[4]);
        line.moveTo(m1, m2, m3, lineType);
    }

    /**
     * Sets the list of target points for an existing line.
     */
    public final void setLinePoints(String raw)
    {
        String[] tokens = BoardData.split(raw);

        int idx = 0;
        int id = Integer.parseInt(tokens[idx++]);
        ItemMenu line;
        if ((line = findLine(id)) == null)
            return;

        int count = Integer.parseInt(tokens[idx++]);
        if (count < 0 || count > tokens.length - idx)
            throw new IllegalArgumentException();
        int[] indices = new int[count];

        for (int i = 0; i < count; i++)
            indices[i] = Integer.parseInt(tokens[idx++]);

        line.selectItems(indices);
    }

    public static void updateLines(String raw)
    {
        ItemMenu.load(raw);
    }

    /**
     * Sets the selection value of a line.
     */
    public final void setLineWidth(String raw)
    {
        String[] parts = BoardData.split(raw);
        int id = Integer.parseInt(parts[0]);
        ItemMenu line;
        if ((line = findLine(id)) != null) {
            int width = Integer.parseInt(parts[1]);
            line.setSelection(width);
        }
    }

    /**
     * Animates a line between two points over a duration (Y values are negated).
     */
    public final void setLineGradient(String raw)
    {
        String[] parts = BoardData.split(raw);
        int id = Integer.parseInt(parts[0]);
        ItemMenu line;
        if ((line = findLine(id)) == null)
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
        line.animateTo(x0, y0, x1, y1, duration);
    }

    private ItemMenu findLine(int id) 
    {
        return (ItemMenu) findItem(id, 2);
    }

    /**
     * Removes a line by id and releases its group data if no other line uses it.
     */
    public final RoomObject removeLineById(int id) 
    {
        ItemMenu line;
        if ((line = findLine(id)) == null)
            return null;

        RoomObject removed = moveSelection(id, 2);
        hideLine(line.getItemId(), true);
        return removed;
    }

    /**
     * Removes all lines with the same group id and fixes selection index.
     */
    public final Vector removeLinesOfKind(int groupId) 
    {
        int newSelectedIndex = selectedIndex;
        Vector removedItems = new Vector();

        for (int i = 0; i < itemCount; i++) {
            ItemMenu box;
            if ((items[i] instanceof ItemMenu) && (box = (ItemMenu) items[i]).getItemId() == groupId) {
                for (int j = i; j < itemCount - 1; j++) {
                    items[j] = items[j + 1];

                    if (newSelectedIndex == j + 1)
                        newSelectedIndex = j;
                }
                items[itemCount - 1] = null;
                itemCount--;
                i--;
                removedItems.addElement(box);
            }
        }

        if (newSelectedIndex != selectedIndex || removedItems.contains(selectedItem)) {
            boolean success;
            if (!(success = stepSelection(newSelectedIndex - 1, 1)) && !stepSelection(newSelectedIndex, -1))
                selectedItem = null;
        }

        hideLine(groupId, false);
        return removedItems;
    }

    public final ItemMenu getSelectedLine()
    {
        if (selectedItem != null && selectedItem instanceof ItemMenu)
            return (ItemMenu) selectedItem;
        return null;
    }

    public static void updateLineText(String raw, String text)
    {
        String[] tokens = BoardData.split(raw);
        int id = BoardData.parseCode(tokens[0]);

        int index1 = raw.indexOf(' ');
        int index2 = raw.indexOf(' ', index1 + 1);
        String remainder = raw.substring(index2 + 1);

        ItemMenu.store(id, remainder, text);
    }

    /** Finds the first line with the given group id. */
    public static ItemMenu findLineById(int id)
    {
        for (int i = 0; i < itemCount; i++) {
            ItemMenu box;
            if ((items[i] instanceof ItemMenu) && (box = (ItemMenu) items[i]).getItemId() == id)
                return box;
        }
        return null;
    }

    public static String getLineLabel(int key)
    {
        ItemMenu box;
        if ((box = findLineById(key)) != null)
            return box.getCaption();

        // fallback label when line isn't found
        return "<unknown>";
    }

    public static Vector listLineIds()
    {
        Vector ids = new Vector();
        for (int i = 0; i < itemCount; i++) {
            String sid;
            if ((items[i] instanceof ItemMenu) 
                    && !ids.contains(sid = String.valueOf(((ItemMenu) items[i]).getItemId())))
                ids.addElement(sid);
        }
        return ids;
    }

    private static void hideLine(int id, boolean global)
    {
        if (global == true) {
            boolean found = false;
            for (int i = 0; i < itemCount; i++) {
                if ((items[i] instanceof ItemMenu) && ((ItemMenu) items[i]).getItemId() == id) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ItemMenu.remove(id);
                ChatItem.removeItem(id);
            }
        }
        else {
            ItemMenu.remove(id);
            ChatItem.removeItem(id);
        }
    }

    /**
     * Selects the chat item with the given id, or the line with that id if there is no such chat item.
     */
    public final void removeLineByKey(String raw)
    {
        String[] tokens = BoardData.split(raw);
        int id = BoardData.parseCode(tokens[0]);

        if (selectItemById(id) == null) {
            selectItem(id, 2);
        }
    }

    public static void cinitclone()
    {
        overlays = new Vector();
    }
}
