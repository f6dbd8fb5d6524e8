/*
 * Lays out and runs a keypad panel. configure derives cell sizes from the requested panel size,
 * and paint draws an optional image, the entry line with a blinking caret and the 4-by-3 key grid.
 * handlePointer turns a tap into the character code of the tapped key, and processInput edits the
 * entry from key-state bits. The entry holds at most maxDigits typed characters, and on an empty
 * entry a delete becomes a cancel, which getLeftLabel mirrors; state 2 means cancelled, 4
 * confirmed and 5 still editing.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;
import app.galaxy.MapData;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// MIDP input sheet: grid of numeric keys with label row + entry line.
public final class ClickHandler extends BurnData {
    private Image icon;
    private Object listener;

    private String entry = "";
    /**
     * Digits typed beyond this length are dropped by processInput; an initial entry from configure
     * is not trimmed to it.
     */
    private int maxDigits = 4;

    private int halfWidth;

    private int imageHeight;
    private int textHeight;

    private int cellWidth = 50;
    private int cellHeight = 36;
    private int gridTop;
    private int panelWidth;
    private int panelHeight;

    static {
        Static.regClass(28);
        cinitclone();
    }

    public ClickHandler(KeyMapper keys) {
        super(keys);
    }

    public final void configure(String title, String initialEntry, Image image, int panelWidth, int panelHeight) {
        // A null initial entry keeps the current text.
        if (initialEntry != null) {
            this.entry = initialEntry;
        }

        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        this.halfWidth = this.panelWidth / 2;
        super.posX = GalaxyCanvas.screenWidth / 2 - this.halfWidth;
        super.posY = GalaxyCanvas.getCenterY(this) - this.panelHeight / 2;
        // Example: a 160 px panel gives cells of (160-12)/3 = 49 px and a width of 49*3+12 = 159,
        // so integer division can make the panel slightly narrower than requested.
        this.cellWidth = (this.panelWidth - 12) / 3;
        super.width = this.cellWidth * 3 + 6 + 6;
        super.text = title;
        this.icon = image;
        if (this.icon != null) {
            this.imageHeight = this.icon.getHeight();
        } else {
            this.imageHeight = 0;
        }

        this.textHeight = ChatData.getFontHeight(super.contentFont) + 2;
        // The grid starts below the image, the entry line, a 9 px gap and the icon area; the rest
        // of the requested height, minus 3 px top and bottom, is split into four rows.
        this.gridTop = 3 + this.imageHeight + this.textHeight + 9 + getTitleHeight();
        int freeHeight = this.panelHeight - (this.gridTop + 3 + 3);
        this.cellHeight = freeHeight / 4;
        // With panel height 200 and gridTop 50, each row is (200-56)/4 = 36 px and the total is
        // 50+144+6 = 200; any remainder is lost to rounding.
        super.height = this.gridTop + (this.cellHeight << 2) + 3 + 3;
        super.contentHeight = super.height;
        this.layoutTitleIcon();
    }

    public final int paint(Graphics graphics) {
        int result;
        if ((result = super.paint(graphics)) == -1) {
            return -1;
        } else {
            int y = super.posY + super.margin;
            // A positive base result shifts the content below an icon-width strip plus 3 px.
            if (result > 0) {
                y += getTitleHeight() + 3;
            }

            if (this.icon != null) {
                // Anchored at HCENTER|TOP, centring the image on the panel's middle.
                graphics.drawImage(this.icon, super.posX + this.halfWidth, y, Graphics.HCENTER | Graphics.TOP);
                y += this.imageHeight + 3;
            }

            BoardData.drawBox(graphics, super.posX + super.margin + 3, y, super.width - 2 * (super.margin + 3),
                    this.textHeight, Colors.colorBackground, 0);
            String text = this.entry;
            // The caret is appended during the first half of every second, so it blinks as paint
            // is repeated.
            if (System.currentTimeMillis() % 1000L < 500L) {
                text = text + "|";
            }

            ChatData.drawString(graphics, text, super.posX + super.margin + 3 + 3, y, 0, super.contentFont);
            int gridY = super.posY + this.gridTop;
            graphics.setColor(Colors.colorBackground);

            int row;
            // Each row draws its top line, and the first row also draws the left edge of every
            // column; the closing bottom and right lines are drawn after the loop.
            for (row = 0; row < 4; ++row) {
                graphics.drawLine(super.posX + super.margin + 3, gridY + this.cellHeight * row,
                        super.posX + super.margin + 3 + this.cellWidth * 3, gridY + this.cellHeight * row);

                for (int col = 0; col < 3; ++col) {
                    if (row == 0) {
                        graphics.drawLine(super.posX + super.margin + 3 + this.cellWidth * col, gridY,
                                super.posX + super.margin + 3 + this.cellWidth * col,
                                gridY + (this.cellHeight << 2));
                    }

                    ChatData.drawString(graphics, keyLabels[row][col],
                            super.posX + super.margin + 3 + this.cellWidth / 2 + this.cellWidth * col,
                            gridY + this.cellHeight / 2 + this.cellHeight * row, 3, super.contentFont);
                }
            }

            graphics.drawLine(super.posX + super.margin + 3, gridY + (this.cellHeight << 2),
                    super.posX + super.margin + 3 + this.cellWidth * 3, gridY + (this.cellHeight << 2));
            graphics.drawLine(super.posX + super.margin + 3 + this.cellWidth * 3, gridY,
                    super.posX + super.margin + 3 + this.cellWidth * 3, gridY + (this.cellHeight << 2));
            return 0;
        }
    }

    public final String getEntry() {
        return this.entry;
    }

    public final int handlePointer(int x, int y) {
        int result;
        if ((result = super.handlePointer(x, y)) == -1) {
            return 0;
        } else if (result == 2) {
            super.state = 2;
            return Canvas.KEY_POUND;
        } else {
            if (!HitTest.contains(super.posX + 3 + 3, super.posY + this.gridTop, super.posX + 3 + 3 + this.cellWidth * 3,
                    super.posY + this.gridTop + (this.cellHeight << 2), x, y)) {
                return 0;
            } else {
                // Taps inside the grid map to a cell by integer division: with 50 px cells, a tap
                // 120 px right of the grid edge falls in column 2.
                int column = (x - (super.posX + 3 + 3)) / this.cellWidth;
                int row = (y - (super.posY + this.gridTop)) / this.cellHeight;
                return keyCodes[row][column];
            }
        }
    }

    public final int processInput() {
        if (super.processInput() == -1) {
            return 0;
        } else if (super.state == 2) {
            return super.state;
        } else {
            // The default state 5 means still editing. It is returned unchanged when no key is
            // down or when the state matches no case, including several bits at once.
            super.state = 5;
            int keyState;
            if ((keyState = super.input.getState()) == 0) {
                return super.state;
            } else {
                String digit = null;
                // Single bits 1 to 512 map to digits 0 to 9, and three other bits confirm with
                // state 4. The two delete bits remove the last character or, on an empty entry,
                // cancel with state 2.
                switch (keyState) {
                case 1:
                    digit = "0";
                    break;
                case 2:
                    digit = "1";
                    break;
                case 4:
                    digit = "2";
                    break;
                case 8:
                    digit = "3";
                    break;
                case 16:
                    digit = "4";
                    break;
                case 32:
                    digit = "5";
                    break;
                case 64:
                    digit = "6";
                    break;
                case 128:
                    digit = "7";
                    break;
                case 256:
                    digit = "8";
                    break;
                case 512:
                    digit = "9";
                    break;
                case 16384:
                case 32768:
                case 131072:
                    super.state = 4;
                    break;
                case 65536:
                case 262144:
                    if (this.entry.length() > 0) {
                        this.entry = this.entry.substring(0, this.entry.length() - 1);
                    } else {
                        super.state = 2;
                    }
                }

                if (digit != null && this.entry.length() < this.maxDigits) {
                    this.entry = this.entry + digit;
                }

                return super.state;
            }
        }
    }

    /**
     * Matches processInput: with text present the left key deletes, shown as back; otherwise it
     * cancels.
     */
    public final String getLeftLabel() {
        String label = "";
        if (this.entry != null && this.entry.length() != 0) {
            label = MapData.getText(MapData.TEXT_BACK);
        } else {
            label = MapData.getText(MapData.TEXT_CANCEL);
        }

        return label;
    }

    public final void setListener(Object listener) {
        this.listener = listener;
    }

    public final Object getListener() {
        return this.listener;
    }

    private static String[][] keyLabels;
    private static int[][] keyCodes;

    public static void cinitclone() {
        // Labels and codes are parallel 4x3 tables; each code is the key code of its key, with Ok
        // as '*' and C as '#'.
        keyLabels = new String[][]{{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"Ok", "0", "C"}};
        keyCodes = new int[][]{{Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3}, {Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6},
                {Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9}, {Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND}};
    }
}
