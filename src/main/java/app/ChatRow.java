/*
 * Lays out one chat row as a horizontal run of text and animation pieces, each placed at the width
 * used so far. The row's height grows to fit its tallest piece, draw centers every piece on that
 * height, and getText joins the pieces' text back together. The static currentItem is shared by
 * all rows and holds the piece last added or visited; draw and getText leave it null.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatRow {

    /**
     * Points to the piece last returned by addText or addIcon until a later draw or getText call
     * clears it.
     */
    public static MessageLine currentItem;
    private Vector items;
    private int color;
    private int group;
    /**
     * Sum of the widths of the pieces added so far, also used as the x offset for the next piece.
     */
    private int usedWidth;
    private int width;
    private int lineHeight;
    private boolean split;
    private String sender;
    private int channel;

    static {
        Static.regClass(6);
        cinitclone();
    }

    public ChatRow(int group, int width, int color) {
        this.group = group;
        this.width = width;
        this.color = color;
        items = new Vector();
    }

    public final MessageLine addText(String text, int fontId, int width) {
        currentItem = new MessageLine(text, fontId, usedWidth);
        items.addElement(currentItem);
        // The row advances by the width the caller passes in, not by a width measured here, so the
        // next piece starts that many pixels further right.
        usedWidth += width;
        lineHeight = Math.max(lineHeight, ChatData.getFontHeight(fontId));
        return currentItem;
    }

    public final MessageLine addIcon(Animation icon, String text) {
        // A null animation adds nothing and returns null, leaving currentItem as it was.
        if (icon == null) {
            return null;
        }
        currentItem = new MessageLine(icon, text, usedWidth);
        items.addElement(currentItem);
        usedWidth += icon.getWidth();
        lineHeight = Math.max(lineHeight, icon.getHeight());
        return currentItem;
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        int size = items.size();
        // Pieces are drawn around the row's vertical middle: with a 15-pixel line height the
        // center lies 7 pixels below offsetY.
        int centerY = offsetY + (lineHeight / 2);
        
        for (int i = 0; i < size; i++) {
            currentItem = (MessageLine) items.elementAt(i);
            currentItem.draw(g, offsetX, centerY);
        }
        currentItem = null;
    }

    public final int remainingWidth() {
        return width - usedWidth;
    }

    public final int getColor() {
        return color;
    }

    public final int getGroup() {
        return group;
    }

    public final String getText(boolean trimName) {
        if (items.isEmpty()) {
            return "";
        }
        String result = "";
        int size = items.size();
        int i = 0;
        for (; i < size; i++) {
            currentItem = (MessageLine) items.elementAt(i);
            String itemText = currentItem.getText();
            // With trimName, a first piece shaped like "(abcde) hi", with '(' at 0 and ')' at 6,
            // loses its first eight characters and yields "hi".
            if (trimName && i == 0 && itemText.length() >= 8 && itemText.charAt(0) == '(' && itemText.charAt(6) == ')') {
                itemText = itemText.substring(8);
            }
            result = new StringBuffer().append(result).append(itemText).toString();
        }
        currentItem = null;
        // A split row drops its final character, the added hyphen, from the joined text.
        if (split) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public final void setSplit(boolean split) {
        this.split = split;
    }

    public final boolean isSplit() {
        return split;
    }

    public final int getChannel() {
        return channel;
    }

    public final void setChannel(int channel) {
        this.channel = channel;
    }

    public final String getSender() {
        return sender;
    }

    public final void setSender(String sender) {
        this.sender = sender;
    }

    public static void cinitclone() {}
}
