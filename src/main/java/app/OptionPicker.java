/*
 * Shows the label of one option in a white bordered box and reports the entry at the same index of
 * a parallel values array as its form value under name. Activation passes the picker to the
 * screen's openDropDown. setSelectedIndex falls back to index 0 for an out-of-range index and
 * refits the label to the box width, so layoutChildren calls it again once the width is known.
 * Focus starts and stops the label's TextLine, and animate restarts it on each frame while
 * focused.
 */
package app;

import javax.microedition.lcdui.Graphics;
import app.galaxy.BoardData;
import app.galaxy.TextLine;

/**
 * A selection widget that lets the user pick from labeled options.
 */
public final class OptionPicker extends Widget implements Activatable {

    /**
     * Creates an option picker.
     */
    public OptionPicker(String name, String[] items, String[] values, String selected, ChunkData cd) {
        super(cd);
        this.valueText = new TextLine("", 0, 3);
        this.name = name;
        this.items = items;
        this.values = values;
        this.setVerticalAlign(2);
        // selected is parsed as an integer index; null selects the first option.
        this.setSelectedIndex(selected != null ? BoardData.parseInt(selected) : 0);
    }

    protected final void layoutChildren(int x, int y, int parentWidth) {
        this.bounds.setPosition(x, y);
        int h = ChatData.getFont(2).getLineHeight() + 2;
        // The width is the forced width capped at the parent's forced width; the height is one
        // line of font 2 plus 2 pixels.
        int w = this.getForcedWidth();
        if (w > this.parent.getForcedWidth()) {
            w = this.parent.getForcedWidth();
        }
        this.bounds.setSize(w, h);
        this.setSelectedIndex(this.selectedIndex);
    }

    /**
     * Sets the selected item by index and updates the display text.
     */
    protected final void setSelectedIndex(int index) {
        this.selectedIndex = index;
        // Example: with three items, index 5 or -1 becomes 0.
        if (this.selectedIndex < 0 || this.selectedIndex >= this.items.length) {
            this.selectedIndex = 0;
        }
        // The label is fitted to the box width minus 8, so before layout it is fitted to whatever
        // width the bounds hold.
        this.valueText.setText(this.items[this.selectedIndex], this.bounds.getWidth() - 8);
    }

    /**
     * Returns the selected index.
     */
    protected final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Returns the option labels.
     */
    protected final String[] getItems() {
        return this.items;
    }

    protected final void paint(Graphics g) {
        if (!this.visible) return;
        int x = this.bounds.getX();
        int y = this.bounds.getY();
        int w = this.bounds.getWidth();
        int h = this.bounds.getHeight();
        // The white box is inset 2 pixels from the top-left and is 6 pixels narrower and 2 shorter
        // than the bounds; the focus outline covers a larger area.
        sharedClip.setBounds(x + 2, y + 2, w - 6, h - 2);
        sharedClip.fill(g, 16777215);
        HitTest.drawBorder(g, sharedClip, Colors.borderLight, Colors.borderDark);
        if (this.focused) {
            sharedClip.setBounds(x, y, w - 2, h + 2);
            sharedClip.drawOutline(g, Colors.selectionColor);
        }
        // the page's clip (its body) comes back after the value
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Clipping to the white box keeps a long label from spilling past its edges.
        sharedClip.applyClip(g);
        int tx = x + 2 + 2;
        int ty = y + 1;
        // the plain black font: the value stands on the white box
        ChatData.getFont(0).drawString(g, this.valueText.getText(), tx, ty, 0);
        g.setClip(cx, cy, cw, ch);
    }

    public final void gainFocus() {
        this.focused = true;
        this.valueText.start();
    }

    public final void loseFocus() {
        this.focused = false;
        this.valueText.stop();
    }

    public final String getFieldName() {
        return this.name;
    }

    public final String getValue() {
        // The same index reads values, so values needs at least as many entries as items.
        return this.values[this.selectedIndex];
    }

    public final void activate() {
        this.screen.openDropDown(this);
    }

    public final boolean animate() {
        if (this.focused) {
            this.valueText.start();
        }
        return false;
    }

    public static void initStatics() {
        // One HitTest is shared by all pickers and reset on each paint, first for the box and then
        // for the focus outline.
        sharedClip = new HitTest();
    }

    private String name;

    private final String[] items;

    private final String[] values;
    private int selectedIndex;
    private boolean focused;
    public static HitTest sharedClip;
    private TextLine valueText;

    static {
        Static.regClass(44);
        initStatics();
    }
}
