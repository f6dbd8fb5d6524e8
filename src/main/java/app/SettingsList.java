/*
 * Turns ItemList into an editable name list: rows after the first can be cleared, reset to a
 * default name or renamed through the chat box, and each change is stored through
 * BrainController.setName. A row's key, its numeric name, picks which stored name it edits. The
 * list is also the chat box's result listener and receives the typed text in onResult.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;
import app.galaxy.MapData;
import javax.microedition.lcdui.Graphics;

public final class SettingsList
extends ItemList
implements ResultListener {

    public static Tile arrowSprite;

    public SettingsList(KeyMapper keys) {
        super(keys);
        SettingsList.loadArrow();
        // A first tap selects a row and a second tap on it activates it.
        needsSecondTap = true;
    }

    public static void loadArrow() {
        arrowSprite = Colors.getSprite(Colors.focusIconId());
    }

    public final int paint(Graphics g) {
        int result = super.paint(g);
        if (result == -1) {
            return -1;
        }
        int contentTop = getContentTop();
        // The arrow sits at the right of the selected row, except on row 0, and blinks: shown for
        // 1500 of every 2000 milliseconds.
        itemY = contentTop + (selectedIndex - scrollPos) * itemHeight;
        itemX = posX + width - 20;
        if (selectedIndex > 0) {
            long t = System.currentTimeMillis() % 2000;
            if (t < 1500) {
                arrowSprite.drawUntransformed(g, itemX, itemY + itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        return 0;
    }

    /**
     * When a tap activates a row, a tap within an icon's width of its left edge becomes key 1024
     * and one near its right edge key 2048, both turning the result into 0. Uses itemWidth from
     * the last paint.
     */
    public final int handlePointer(int x, int y) {
        int result = super.handlePointer(x, y);
        if (result > 0) {
            itemX = posX + leftMargin;
            int iconSize = BrainController.getIconSize();
            if (x > itemX && x < itemX + iconSize) {
                input.setKey(1024);
                result = 0;
            }
            if (x > itemX + itemWidth - iconSize && x < itemX + itemWidth) {
                input.setKey(2048);
                result = 0;
            }
        }
        return result;
    }

    public final int processInput() {
        this.state = super.processInput();
        // On hover or click, rows with blank text get their default name back, stored by key, and
        // the names are saved before returning 2.
        if (isHovered() || isClicked()) {
            for (int i = 0; i < itemCount; ++i) {
                String name;
                if ((name = items[i].getText()) != null && name.trim().length() != 0) continue;
                String defVal = BrainController.defaultName(items[i].getKey());
                items[i].setText(defVal);
                BrainController.setName(defVal, items[i].getKey());
            }
            BrainController.saveNames();
            return 2;
        }
        int state = input.getState();
        boolean leftPressed = KeyMapper.isLeftCode(state);
        boolean rightPressed = KeyMapper.isRightCode(state);
        // Left on any row but the first toggles it: non-empty text is cleared and empty text gets
        // the default name.
        if (selectedIndex > 0 && leftPressed) {
            String value = getSelectedText();
            String text = "";
            if (!value.equals("")) {
                setSelectedValue("");
            } else if (selectedItem != null) {
                text = BrainController.defaultName(selectedItem.getKey());
                setSelectedValue(text);
            }
            // Passes the text from before the change, because the row already shows the new text
            // and comparing against it would skip the store.
            applyEdit(text, value);
        } else if (selectedIndex > 0 && rightPressed) {
            String value = getSelectedText();
            GalaxyCanvas.getChatBox().configure(MapData.text(MapData.renameTitle), value, 40, 0);
            GalaxyCanvas.getChatBox().open(this);
        }
        return this.state;
    }

    private void setSelectedValue(String text) {
        if (selectedItem != null) {
            selectedItem.setText(text);
        }
    }

    private String getSelectedText() {
        if (selectedItem != null) {
            return selectedItem.getText();
        }
        return null;
    }

    public final void onResult(String text, int eventType, int argument) {
        String str;
        if (eventType == 1) {
            // Event 1 carries the entered text; a space is added after each "<" and the result is
            // normalised before storing. Input is cleared for every event.
            String sub = BoardData.replace(text, "<", "< ");
            str = BossData.normalize(sub);
            applyEdit(str, null);
        }
        GalaxyCanvas.clearInput();
    }

    /**
     * Stores only when the text differs from oldText, or from the row's current text when oldText
     * is null.
     */
    private void applyEdit(String text, String oldText) {
        String old = oldText;
        if (old == null) {
            old = getSelectedText();
        }
        if (old == null || !old.equals(text)) {
            setSelectedValue(text);
            BrainController.setName(text, selectedItem.getKey());
        }
    }

    /** "no status" (key 0), then one row per status with its smile and name; a row's key is its smile id */
    public final void loadStatuses(String title) {
        clearItems();
        setText(title);
        addItem(MapData.text(MapData.TEXT_NO), "0", -1, 4);
        for (int i = 0; i < BrainController.getSmileCount(); ++i) {
            int id = BrainController.getSmileId(i);
            addItem(BrainController.getSmileName(i), String.valueOf(id), id, 4);
        }
        layoutItems();
    }

    public static void cinitclone() {
    }

    static {
        // Passes 25 to Static.regClass when the class loads.
        Static.regClass(25);
        cinitclone();
    }
}
