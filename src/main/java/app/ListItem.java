/*
 * Holds one list row: a name that doubles as a numeric key, a text line that can scroll, an
 * optional icon, and value, subtitle, description and action slots. Setting an icon or text runs
 * layoutText, so the text starts after the icon and gets the rest of the row width. ItemList
 * creates rows, reads their heights and widths, and calls setSelectedState and stepScroll as the
 * selection moves.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.ButtonHandler;
import app.galaxy.GalaxyCanvas;
import app.galaxy.TextLine;
import javax.microedition.lcdui.Graphics;

public final class ListItem {
    private String name;
    private String subtitle;
    private String description;
    private TextLine textBox;
    private int textOffset;
    private int measuredWidth;
    private int font;
    private int selectState;
    private int value;
    private int lineHeight;
    private int rowHeight;
    private Animation icon;
    private int iconWidth;
    private int width;
    private int textWidth;
    private boolean toggleable;
    /**
     * Shared by every row and loaded once by loadIcons; toggleable rows switch between these two.
     */
    public static Animation plainIcon;
    public static Animation focusIcon;
    private ButtonHandler action;

    /**
     * The text line is made before textWidth is known; applyIconType and setText then compute
     * textWidth and lay out the text again. Row height is the font height, 1.5 times it with large
     * text, plus 2: a 12-pixel font gives 18 and a row of 20.
     */
    public ListItem(String itemText, String itemName, int iconType, int selectState, int itemWidth, int fontId) {
        loadIcons(false);
        name = itemName;
        this.selectState = selectState;
        width = itemWidth;
        font = fontId;
        textBox = new TextLine("", textWidth, font);
        applyIconType(iconType);
        setText(itemText);
        lineHeight = ChatData.getFontHeight(font);
        if (GalaxyCanvas.largeText) {
            lineHeight = 3 * lineHeight / 2;
        }
        rowHeight = lineHeight + 2;
    }

    public static void loadIcons(boolean reload) {
        if (plainIcon == null || reload) {
            plainIcon = new Animation(Colors.getImage(Colors.plainIconId()), 1, 6);
            focusIcon = new Animation(Colors.getImage(Colors.focusIconId()), 1, 6);
        }
    }

    public final void setText(String text) {
        // A null text keeps the previous text and measured width.
        if (text == null) {
            return;
        }
        layoutText();
        textBox.setText(text, textWidth);
        measuredWidth = ChatData.stringWidth(text, font);
    }

    public final String getText() {
        return textBox.getText();
    }

    /**
     * Text starts 3 pixels in, plus the icon width and 3 more when there is an icon. Example: a
     * row 100 wide with a 14-pixel icon gives offset 20 and text width 80.
     */
    private void layoutText() {
        textOffset = 3;
        if (icon != null) {
            textOffset += iconWidth + 3;
        }
        textWidth = width - textOffset;
    }

    public final void clearIcon() {
        icon = null;
        updateIconMetrics();
        layoutText();
    }

    private void setIcon(Animation anim) {
        icon = anim;
        updateIconMetrics();
        layoutText();
    }

    public final void setImage(Tile image) {
        icon = new Animation(image, 6);
        updateIconMetrics();
        layoutText();
    }

    public final Tile getImage() {
        return icon.getTile();
    }

    private void updateIconMetrics() {
        if (icon != null) {
            // Type-3 animations get a fixed width of 14 instead of their own width.
            if (icon.getType() == 3) {
                iconWidth = 14;
            } else {
                iconWidth = icon.getWidth();
            }
        } else {
            iconWidth = 0;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (icon != null) {
            icon.update();
            int iconY = y + 1 + lineHeight / 2 + 1;
            icon.draw(g, x + 3, iconY, 6, 0);
        }
        if (textBox != null) {
            String str = textBox.getVisibleText();
            if (str != null) {
                int textX = x + textOffset;
                int textY = y + lineHeight / 2 + 1 - 1;
                ChatData.drawString(g, str, textX, textY, 2, font);
            }
        }
    }

    /**
     * Restarts the text scroll on both select and deselect; only rows built with the plain or
     * focus icon change icon.
     */
    public final void setSelectedState(boolean selected) {
        textBox.startScroll();
        if (toggleable) {
            if (selected) {
                applyIconType(Colors.focusIconId());
            } else {
                applyIconType(Colors.plainIconId());
            }
        }
    }

    public final void stepScroll() {
        textBox.scrollStep();
    }

    public final int getRowHeight() {
        return rowHeight;
    }

    public final int getPreferredWidth() {
        return textOffset + measuredWidth;
    }

    public final String getName() {
        return name;
    }

    public final int getKey() {
        return BoardData.toInt(name);
    }

    public final int getSelectState() {
        return selectState;
    }

    public final void setValue(int val) {
        value = val;
    }

    public final int getValue() {
        return value;
    }

    public final void setSubtitle(String s) {
        subtitle = s;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final void setDescription(String desc) {
        description = desc;
    }

    public final String getDescription() {
        return description;
    }

    public final void setAction(ButtonHandler handler) {
        action = handler;
    }

    public final ButtonHandler getAction() {
        return action;
    }

    /**
     * Plain and focus ids take the shared icons and mark the row toggleable. Another positive type
     * uses BrainController's animation if it has one, else an image tile loaded through
     * ResourceManager. Any other type keeps the current icon.
     */
    private void applyIconType(int type) {
        Animation override = null;
        if (type == Colors.plainIconId()) {
            icon = plainIcon;
            toggleable = true;
        } else if (type == Colors.focusIconId()) {
            icon = focusIcon;
            toggleable = true;
        } else if (type > 0 && (override = BrainController.getAnimation(type)) == null) {
            ResourceManager.addLoadFlags(1);
            Tile tile = ResourceManager.findImageItem(type, true, true);
            icon = new Animation(tile, 6);
        }
        if (override == null) {
            setIcon(icon);
        } else {
            setIcon(override);
        }
    }

    public static void cinitclone() {
    }

    static {
        // Passes 26 to Static.regClass when the class loads.
        Static.regClass(26);
        cinitclone();
    }
}
