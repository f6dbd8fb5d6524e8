package app;

import javax.microedition.lcdui.Graphics;

public final class MessageLine {
    private int xOffset;
    private int kind;
    private int align;
    private Animation icon;
    private String text;
    private int width;

    private MessageLine(int kind, String text, int align, Animation icon, int xOffset) {
        this.kind = kind;
        this.text = text;
        this.align = align;
        this.icon = icon;
        this.xOffset = xOffset;
        this.width = ChatData.stringWidth(text, align);
        ChatData.getFontHeight(align);
        if (icon != null) {
            this.width = icon.getWidth();
            icon.getHeight();
        }
    }

    public MessageLine(String text, int align, int xOffset) {
        this(1, text, align, null, xOffset);
    }

    public MessageLine(Animation icon, String text, int xOffset) {
        this(2, text, -1, icon, xOffset);
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.kind == 1) {
            ChatData.drawString(g, this.text, x + this.xOffset, y, 2, this.align);
        } else {
            this.icon.tick();
            int n = x + this.xOffset;
            int n2 = y - this.icon.getHeight() / 2;
            this.icon.draw(g, n, n2 + 1);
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
