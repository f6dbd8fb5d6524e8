/*
 * Represents one piece of a chat message: either a text run drawn in a given font (kind 1) or an
 * animated icon that carries its link text (kind 2). The width is measured once, at construction,
 * so layout can check whether the piece fits without measuring again, and draw advances the icon's
 * animation on every paint.
 */
package app;

import javax.microedition.lcdui.Graphics;

public final class MessageLine {
    private int xOffset;
    private int kind;
    private int fontId;
    private Animation icon;
    private String text;
    private int width;

    private MessageLine(int kind, String text, int fontId, Animation icon, int xOffset) {
        this.kind = kind;
        this.text = text;
        this.fontId = fontId;
        this.icon = icon;
        this.xOffset = xOffset;
        this.width = ChatData.stringWidth(text, fontId);
        ChatData.getFontHeight(fontId);
        // An icon part takes the icon's width in place of the text width, so layout reserves room
        // for the picture rather than for its link text.
        if (icon != null) {
            this.width = icon.getWidth();
            icon.getHeight();
        }
    }

    public MessageLine(String text, int fontId, int xOffset) {
        this(1, text, fontId, null, xOffset);
    }

    public MessageLine(Animation icon, String text, int xOffset) {
        this(2, text, -1, icon, xOffset);
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.kind == 1) {
            ChatData.drawString(g, this.text, x + this.xOffset, y, 2, this.fontId);
        } else {
            this.icon.tick();
            this.icon.draw(g, x + this.xOffset, y - this.icon.getHeight() / 2 + 1);
        }
    }

    public final int getKind() {
        return this.kind;
    }

    public final String getText() {
        return this.text;
    }

    public final Animation getIcon() {
        return this.icon;
    }

    public final int getWidth() {
        return this.width;
    }
}
