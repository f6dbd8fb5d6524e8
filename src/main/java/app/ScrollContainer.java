/*
 * Lays its children out in one row and, when their total width exceeds its own, scrolls them left
 * 5 pixels at a time inside its clip before jumping back to the start. The scroll offset is never
 * kept in child bounds: paint, animate and the applyScroll and undoScroll pair shift each child by
 * scrollX and shift it back, so children hold their laid-out positions between calls. Activation
 * navigates to targetPage, and a frame is drawn while focused when framed is set.
 */
package app;

import javax.microedition.lcdui.Graphics;
import app.galaxy.BoardData;

/**
 * A container that slowly scrolls its children horizontally.
 */
public final class ScrollContainer extends Widget implements Activatable {

    public ScrollContainer(ChunkData cd, int width, int height, int childOffsetY, String page, boolean highlightOnFocus) {
        super(cd);
        this.clipRegion = new HitTest();
        this.lastTick = 0L;
        this.scrollDelay = 200L;
        this.bounds.setWidth(width);
        this.bounds.setHeight(height);
        this.targetPage = page;
        this.framed = highlightOnFocus;
        this.childOffsetY = childOffsetY;
    }

    public final void layoutChildren(int x, int y, int maxWidth) {
        this.bounds.setPosition(x, y);
        this.contentWidth = 0;
        // A height of zero or less means the height comes from the children; otherwise each child
        // is stretched to the fixed height.
        boolean autoHeight = this.bounds.getHeight() <= 0;
        for (int i = 0; i < this.childCount; i++) {
            // Each child gets a width of 10000 so it keeps its natural width; x advances by that
            // width so children sit side by side, and contentWidth sums them.
            this.children[i].layoutChildren(x, y, 10000);
            if (!autoHeight) {
                this.children[i].stretchHeight(this.bounds.getHeight());
            }
            x += this.children[i].bounds.getWidth();
            this.contentWidth += this.children[i].bounds.getWidth();
        }
        if (autoHeight) {
            int maxH = 0;
            for (int i = 0; i < this.childCount; i++) {
                int h = this.children[i].getPreferredHeight();
                if (h > maxH) maxH = h;
            }
            // The row height is the tallest preferred child height, or the current height if
            // larger, and every child is stretched to it.
            if (this.bounds.getHeight() > maxH) {
                maxH = this.bounds.getHeight();
            }
            for (int i = 0; i < this.childCount; i++) {
                this.children[i].stretchHeight(maxH);
            }
            this.bounds.setHeight(maxH);
        }
        if (this.bounds.getWidth() == 0) {
            this.bounds.setWidth(maxWidth);
        }
        // The vertical offset is applied after layout, moving every child down, or up when
        // negative.
        if (this.childOffsetY != 0) {
            for (int i = 0; i < this.childCount; i++) {
                this.children[i].translate(0, this.childOffsetY);
            }
        }
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        // The caller's clip is saved so it can be restored after the children paint clipped to
        // this box.
        this.clipRegion.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        this.bounds.applyClip(g);
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].bounds.translate(this.scrollX, 0);
            this.children[i].paint(g);
            this.children[i].bounds.translate(-this.scrollX, 0);
        }
        this.clipRegion.applyClip(g);
        if (this.framed && this.focused) {
            BoardData.drawRect(g, this.bounds.getX(), this.bounds.getY(), this.bounds.getWidth(), this.bounds.getHeight(), Colors.selectionColor);
        }
    }

    public final void gainFocus() {
        this.focused = true;
    }

    public final void loseFocus() {
        this.focused = false;
    }

    public final void activate() {
        this.screen.navigate(this.targetPage, null);
    }

    public final String getFieldName() {
        return null;
    }

    public final String getValue() {
        return null;
    }

    public final boolean animate() {
        if (this.lastTick == 0L) {
            // A lastTick of 0 marks the start of a cycle; pushing it 2000 ms ahead makes the first
            // step wait 2200 ms with the 200 ms delay.
            this.lastTick = System.currentTimeMillis() + 2000L;
        }
        if (System.currentTimeMillis() - this.lastTick >= this.scrollDelay) {
            // Example with width 100 and content 130: the limit is -30, so scrollX goes 0, -5 and
            // on to -30 every 200 ms. Reaching it clears lastTick for a pause, after which the
            // else branch resets scrollX to 0 and pauses again. When content fits, the limit is 0
            // or more and scrollX stays 0.
            if (this.scrollX > this.bounds.getWidth() - this.contentWidth) {
                this.scrollX -= 5;
                this.lastTick = System.currentTimeMillis();
                if (this.scrollX <= this.bounds.getWidth() - this.contentWidth) {
                    this.lastTick = 0L;
                }
            } else {
                this.scrollX = 0;
                this.lastTick = 0L;
            }
        }
        boolean changed = false;
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].bounds.translate(this.scrollX, 0);
            // Each child is animated in its scrolled position, and the call comes before the OR,
            // so every child is animated even after one reports a change.
            boolean childChanged = this.children[i].animate();
            this.children[i].bounds.translate(-this.scrollX, 0);
            changed = changed || childChanged;
        }
        return changed;
    }

    /**
     * Each applyScroll must be followed by undoScroll with the same scrollX, or the children stay
     * shifted.
     */
    public final void applyScroll() {
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].bounds.translate(this.scrollX, 0);
        }
    }

    public final void undoScroll() {
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].bounds.translate(-this.scrollX, 0);
        }
    }

    public final boolean isFramed() {
        return this.framed;
    }

    public final int getPreferredWidth() {
        return this.bounds.getWidth();
    }

    private HitTest clipRegion;

    private int scrollX;
    private int contentWidth;
    private boolean focused;

    /** Page opened when activated. */
    private String targetPage;
    private long lastTick;
    private long scrollDelay;
    private boolean framed;

    private int childOffsetY;
}
