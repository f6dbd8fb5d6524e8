/*
 * Keeps a growable array of ListItem rows with one selected row and a window of pageSize visible
 * rows starting at scrollPos, and turns key, hold and pointer input into selection moves and
 * result states. Every insert method goes through insertItem, which makes the new row the
 * selection; layoutItems then moves the selection to row 0, sizes the window and sets up the
 * indicator. selectIndex moves the selection and keeps it inside the window, and paint and
 * handleTap walk the same visible rows. The margins are static, so all lists share them and each
 * constructor rewrites most of them.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.ButtonHandler;
import app.galaxy.GalaxyCanvas;
import javax.microedition.lcdui.Graphics;

public class ItemList
extends BurnData {

    /**
     * Rows occupy slots 0 to itemCount-1 and later slots are kept null; the array grows by 10
     * slots when full.
     */
    protected ListItem[] items = new ListItem[20];
    /**
     * Static, so shared by every list; set by cinitclone at class load and overwritten by each
     * constructor.
     */
    public static int leftMargin;
    public static int topMargin;
    public static int bottomMargin;
    /**
     * Row at selectedIndex, or null when the list is empty; the getSelected accessors return a
     * fallback when it is null.
     */
    protected ListItem selectedItem;
    public static int rightMargin;
    /**
     * Left plus right margin, computed once per list; rows get the list width minus this.
     */
    private int padding;
    private boolean selectable;
    private CameraData indicator;
    protected int selectedIndex;
    /**
     * Taken from the first inserted row and used as the step for every row in paint, layoutItems
     * and SettingsList's arrow.
     */
    protected int itemHeight;
    /**
     * Drawing cursor rewritten by paint, handleTap and SettingsList, valid only during those
     * calls.
     */
    protected int itemX;
    protected int itemY;
    /**
     * Only paint sets this, so handleTap and SettingsList's hit tests use the width from the last
     * paint.
     */
    protected int itemWidth;
    private int currentItemHeight;
    private HitTest touchArea = new HitTest();

    public ItemList(KeyMapper keys) {
        super(keys);
        leftMargin = 8;
        topMargin = 8;
        rightMargin = 12;
        // Screens 176 pixels wide or less get tighter margins and a bottom margin of 4; wider
        // screens keep whatever bottomMargin already holds.
        if (GalaxyCanvas.screenWidth <= 176) {
            leftMargin = 4;
            bottomMargin = 4;
            rightMargin = 10;
            topMargin = 2;
        }
        padding = leftMargin + rightMargin;
        // Five rows visible at once; selectIndex and held up/down scrolling are measured against
        // this.
        pageSize = 5;
        selectable = true;
        indicator = new CameraData();
    }

    public final int getContentTop() {
        return posY + topMargin + getTitleHeight();
    }

    public final ListItem prependItem(String title, String name) {
        return insertItem(title, name, -1, 4, 0);
    }

    public final ListItem addItem(String title, String name, int iconType, int selectState) {
        return insertItem(title, name, iconType, 4, itemCount);
    }

    /**
     * Clamps insertIndex into 0..itemCount, so -1 or a too-large index means the front or the end.
     * The new row becomes the selection without setSelectedState, and scrolling resets to the top.
     * Example: with 3 rows, inserting at 1 moves rows 2 and 1 into slots 3 and 2, then stores the
     * new row in slot 1.
     */
    private ListItem insertItem(String title, String name, int iconType, int selectState, int insertIndex) {
        int textWidth = width - padding;
        if (this instanceof SettingsList) {
            // SettingsList draws an arrow on the right side of the row
            textWidth -= 10;
        }
        ListItem item = new ListItem(title, name, iconType, selectState, textWidth, font);
        if (insertIndex < 0) {
            insertIndex = 0;
        }
        if (insertIndex > itemCount) {
            insertIndex = itemCount;
        }
        // Grows before shifting so slot itemCount exists; with 20 rows the array becomes 30 slots.
        if (itemCount >= items.length) {
            ListItem[] grown = new ListItem[items.length + 10];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
        if (insertIndex != itemCount) {
            for (int i = itemCount; i > insertIndex; --i) {
                items[i] = items[i - 1];
            }
        }
        items[insertIndex] = item;
        selectedItem = item;
        selectedIndex = insertIndex;
        // Only the first row sets itemHeight; later rows of other heights are still drawn at this
        // spacing.
        if (itemCount == 0) {
            itemHeight = item.getRowHeight();
        }
        ++itemCount;
        setScrollPos(0, false);
        return item;
    }

    public final ListItem addNumberedItem(String title, int number) {
        return addItem(title, "" + number, -1, 4);
    }

    public final ListItem appendItem(String title, String name) {
        return addItem(title, name, -1, 4);
    }

    public final ListItem addNumberedItemAt(String title, int number, int index) {
        return insertItem(title, "" + number, -1, 4, index);
    }

    public final void clearItems() {
        for (int i = 0; i < itemCount; ++i) {
            items[i] = null;
        }
        itemCount = 0;
    }

    /**
     * Returns 0 when the base class returns -1. Otherwise state is 5 for any key state, the
     * selected row's own select state for select or left soft, 2 for right soft, and 5 after any
     * move. Plain up/down move one row; held up/down scroll the window by one row and keep the
     * selection where it still fits.
     */
    public int processInput() {
        int result = super.processInput();
        if (result == -1) {
            return 0;
        }
        this.state = 0;
        int state = input.getState();
        if (state != 0) {
            this.state = 5;
        }
        boolean held = input.getHold();
        if (selectedItem != null && (KeyMapper.isSelectCode(state) || KeyMapper.isLeftSoftCode(state))) {
            this.state = selectedItem.getSelectState();
        } else if (KeyMapper.isRightSoftCode(state)) {
            this.state = 2;
        } else if (input.isDown()) {
            int previous;
            if (!held) {
                moveDown(1);
            } else {
                previous = selectedIndex;
                selectIndex(scrollPos + pageSize);
                if (previous < scrollPos) {
                    previous = scrollPos;
                }
                selectIndex(previous);
            }
            this.state = 5;
        } else if (input.isUp()) {
            int previous;
            if (!held) {
                moveUp(1);
            } else {
                // Mirror of the held-down case: selecting the row above the window scrolls up one
                // row, and an old selection below the new window is pulled to its last row.
                // Example: scrollPos 3, selected 7: selectIndex(2) sets scrollPos 2, then 7
                // becomes 6.
                previous = selectedIndex;
                selectIndex(scrollPos - 1);
                if (previous >= scrollPos + pageSize) {
                    previous = scrollPos + pageSize - 1;
                }
                selectIndex(previous);
            }
            this.state = 5;
        } else if (state == 2) {
            moveUp(itemCount);
            this.state = 5;
        } else if (state == 128) {
            moveDown(itemCount);
            this.state = 5;
        } else if (input.isPressed(8)) {
            moveUp(pageSize - 1);
            this.state = 5;
        } else if (input.isPressed(512)) {
            moveDown(pageSize - 1);
            this.state = 5;
        }
        return this.state;
    }

    /**
     * Advances the scrolling text of the selected row once per tick; returns -1 when the base tick
     * does.
     */
    public final int tick() {
        int result = super.tick();
        if (result == -1) {
            return -1;
        }
        if (selectedItem != null && selectedIndex >= 0) {
            selectedItem.stepScroll();
        }
        return 0;
    }

    /**
     * Draws rows from scrollPos up to scrollEnd at a fixed itemHeight step, with a filled bar
     * under the selected row, and leaves itemX, itemY and itemWidth for handleTap and
     * SettingsList.
     */
    public int paint(Graphics g) {
        int result = super.paintWidget(g, false);
        if (result == -1) {
            return -1;
        }
        itemY = getContentTop();
        itemWidth = width - padding;
        itemX = posX + leftMargin;
        int row = scrollPos;
        while (row < scrollEnd) {
            if (row == selectedIndex) {
                g.setColor(Colors.selectionColor);
                g.fillRect(itemX, itemY + 1, itemWidth, itemHeight - 1);
            }
            items[row].paint(g, itemX, itemY);
            itemY += itemHeight;
            ++row;
        }
        indicator.draw(g);
        return 0;
    }

    public final void onResize(int w, int h) {
        super.setSize(w, h);
    }

    /**
     * Call after rows are added: it selects row 0, marking it selected unless it already was the
     * selection, scrolls to it, and places the indicator at the right edge, pageSize rows tall,
     * with range pageSize out of itemCount.
     */
    public final void layoutItems() {
        layoutGrid(itemHeight, topMargin, bottomMargin);
        selectIndex(0);
        setScrollPos(selectedIndex, false);
        int boxY = getContentTop();
        int boxW = CameraData.getThumbWidth();
        indicator.setBounds(posX + width - (boxW + 4), boxY + 1, itemHeight * pageSize - 2);
        indicator.setRange(pageSize, itemCount);
    }

    /**
     * Width becomes the widest row's preferred width plus 20, at least 70 and at most maxWidth.
     * Example: widest 40 gives 70; widest 100 gives 120 unless maxWidth is smaller.
     */
    public final void fitWidth(int minWidth, int maxWidth) {
        int fittedWidth = 0;
        for (int i = 0; i < itemCount; ++i) {
            if (items[i].getPreferredWidth() > fittedWidth) {
                fittedWidth = items[i].getPreferredWidth();
            }
        }
        fittedWidth += 20;
        if (fittedWidth < 70) {
            fittedWidth = 70;
        }
        if (fittedWidth > maxWidth) {
            fittedWidth = maxWidth;
        }
        width = fittedWidth;
    }

    private void moveDown(int delta) {
        selectIndex(selectedIndex + delta);
    }

    private void moveUp(int delta) {
        selectIndex(selectedIndex - delta);
    }

    /**
     * Returns null for an empty list, otherwise clamps idx into range. Only a real change swaps
     * selected states and scrolls: an index past the window becomes its last visible row, one
     * above it its first. Example: pageSize 5, scrollPos 0, idx 7 sets scrollPos 3. Expects
     * selectedItem to be non-null whenever rows exist.
     */
    public final ListItem selectIndex(int idx) {
        if (itemCount == 0) {
            return null;
        }
        if (idx < 0) {
            idx = 0;
        }
        if (idx > itemCount - 1) {
            idx = itemCount - 1;
        }
        int old = selectedIndex;
        selectedIndex = idx;
        if (selectedIndex != old) {
            selectedItem.setSelectedState(false);
            selectedItem = items[selectedIndex];
            selectedItem.setSelectedState(true);
            if (selectedIndex > scrollPos + pageSize - 1) {
                setScrollPos(selectedIndex - (pageSize - 1), false);
            }
            if (scrollPos > 0 && selectedIndex < scrollPos) {
                setScrollPos(selectedIndex, false);
            }
            indicator.setPosition(scrollPos);
        }
        return selectedItem;
    }

    public final ListItem selectItem(String name) {
        int index;
        if ((index = findItemIndex(name)) != -1) {
            return selectIndex(index);
        }
        return null;
    }

    /**
     * First row whose name equals name, or -1 when none does.
     */
    private int findItemIndex(String name) {
        int matchedIndex = -1;
        for (int i = 0; i < itemCount; ++i) {
            if (!items[i].getName().equals(name)) continue;
            matchedIndex = i;
            break;
        }
        return matchedIndex;
    }

    /**
     * Does nothing for an unknown name. The selected index is kept, clamped to the new last row,
     * so removing a row before the selection moves it onto the next row: with 3 selected, removing
     * 1 leaves index 3 holding the former row 4.
     */
    public final void removeItem(String name) {
        int removeIndex;
        if ((removeIndex = findItemIndex(name)) == -1) {
            return;
        }
        if (itemCount == 1) {
            items[0] = null;
        } else {
            for (int i = removeIndex; i < itemCount - 1; ++i) {
                items[i] = items[i + 1];
            }
        }
        --itemCount;
        items[itemCount] = null;
        // Reapplies the current scroll position after the row count shrank.
        setScrollPos(scrollPos, false);
        if (itemCount == 0) {
            selectedItem = null;
            return;
        }
        if (selectedIndex >= itemCount) {
            selectedIndex = itemCount - 1;
        }
        selectedItem = items[selectedIndex];
    }

    public final String getSelectedName() {
        if (selectedItem == null) {
            // Text "-1" when nothing is selected, matching getSelectedKey's -1.
            return "-1";
        }
        return selectedItem.getName();
    }

    public final int getSelectedKey() {
        if (selectedItem == null) {
            return -1;
        }
        // Row names double as numeric keys.
        return BoardData.toInt(selectedItem.getName());
    }

    public final String getSelectedValue() {
        if (selectedItem == null) {
            return null;
        }
        return selectedItem.getText();
    }

    public final ButtonHandler getSelectedAction() {
        if (selectedItem == null) {
            return null;
        }
        return selectedItem.getAction();
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final ListItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Walks the visible rows using each row's own height and selects the first row containing the
     * point, recording in tapState whether it was already selected.
     */
    public final void handleTap(int pressX, int pressY) {
        itemY = posY + topMargin + getTitleHeight();
        itemX = posX + leftMargin;
        // -1: no row hit, 0: another row was selected, 1: the selected row was tapped again
        tapState = -1;
        for (int row = scrollPos; row < scrollEnd; ++row) {
            currentItemHeight = items[row].getRowHeight();
            touchArea.setBounds(itemX, itemY, itemWidth, currentItemHeight);
            if (touchArea.contains(pressX, pressY)) {
                tapState = 0;
                if (selectedIndex == row) {
                    tapState = 1;
                }
                selectIndex(row);
                return;
            }
            itemY += currentItemHeight;
        }
    }

    /**
     * Base results below 0 pass through, and 2 becomes key 0x40000 with result 0. Otherwise
     * returns 1 only when handleTap hit a row, and with needsSecondTap only when that row was
     * already selected, so a first tap just selects.
     */
    public int handlePointer(int pressX, int pressY) {
        int result = super.handlePointer(pressX, pressY);
        if (result < 0) {
            return result;
        }
        if (result == 2) {
            input.setKey(0x40000);
            return 0;
        }
        if (tapState < 0) {
            return 0;
        }
        if (needsSecondTap && tapState <= 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Replaces only the first occurrence in each row and skips rows without text. Example: "a-b-c"
     * with "-" to "+" becomes "a+b-c".
     */
    public final void replaceText(String find, String replace) {
        for (int i = 0; i < itemCount; ++i) {
            String text;
            int pos;
            if ((text = items[i].getText()) == null || (pos = text.indexOf(find)) < 0) continue;
            String newText = text.substring(0, pos) + replace + text.substring(pos + find.length());
            items[i].setText(newText);
        }
    }

    public final boolean isEmpty() {
        if (itemCount == 0) {
            return true;
        }
        return false;
    }

    public final int getItemCount() {
        return itemCount;
    }

    public final ListItem findItemById(int id) {
        for (int i = 0; i < itemCount; ++i) {
            if (items[i].getKey() == id) {
                return items[i];
            }
        }
        return null;
    }

    public final ListItem getItem(int index) {
        return items[index];
    }

    /**
     * Bubble sort by getValue, largest first; equal values are never swapped, so their order
     * holds. selectedIndex follows the selected row through each swap, and passes repeat until one
     * makes no swap.
     */
    public final void sortItems() {
        if (itemCount < 2) {
            return;
        }
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < itemCount - 1; ++i) {
                if (items[i + 1].getValue() <= items[i].getValue()) continue;
                ListItem old = items[i];
                items[i] = items[i + 1];
                items[i + 1] = old;
                if (old == selectedItem) {
                    selectedIndex = i + 1;
                } else if (items[i] == selectedItem) {
                    selectedIndex = i;
                }
                swapped = true;
            }
        }
    }

    /**
     * 0 for an empty list.
     */
    public final int getMinItemValue() {
        if (itemCount == 0) {
            return 0;
        }
        int min = items[0].getValue();
        for (int i = 1; i < itemCount; ++i) {
            if (items[i].getValue() >= min) continue;
            min = items[i].getValue();
        }
        return min;
    }

    public final String getSelectedDetail() {
        if (selectedItem == null) {
            return null;
        }
        return selectedItem.getDescription();
    }

    /**
     * Shares the source's row objects, so a change to a row shows in both lists. The array is
     * sized exactly to the count, so the next insert grows it by 10. The selection resets to row 0
     * without setSelectedState.
     */
    public final void copyFrom(ItemList source) {
        clearItems();
        itemCount = source.itemCount;
        items = new ListItem[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            items[i] = source.items[i];
        }
        if (itemCount == 0) {
            selectedItem = null;
            return;
        }
        selectedItem = items[0];
        selectedIndex = 0;
        itemHeight = selectedItem.getRowHeight();
    }

    /**
     * Restores the default margins, including bottomMargin 8, which constructors only change on
     * narrow screens.
     */
    public static void cinitclone() {
        topMargin = 8;
        bottomMargin = 8;
        leftMargin = 8;
        rightMargin = 12;
    }

    static {
        // Passes 24 to Static.regClass, then sets the default margins when the class loads.
        Static.regClass(24);
        cinitclone();
    }
}
