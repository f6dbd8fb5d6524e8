/*
 * Shows a row of digits 15 px apart with up and down arrows around the selected one. processInput
 * moves the selection, and adjustDigit changes its value with wraparound, keeping digitValues and
 * digitTexts in step. The field count comes from the inherited itemCount.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// MIDP digit picker: row of single-digit fields; left/right picks a field, up/down changes its digit.
public final class BodyData extends BurnData {
    private String[] digitTexts;
    private int[] digitValues;
    private int selectedIndex;
    public static Image arrowUpImage;
    public static Image arrowDownImage;

    static {
        Static.regClass(29);
        cinitclone();
    }

    public static void loadImages() {
        arrowUpImage = Colors.getImage(Colors.idxFrameLeft);
        arrowDownImage = Colors.getImage(Colors.idxFrameBottom);
    }

    /**
     * Arrows are drawn 5 px above and 16 px below the text line of the selected field.
     */
    public final int paint(Graphics graphics) {
        int result;
        if ((result = super.paint(graphics)) == -1) {
            return -1;
        } else {
            int x = super.posX + 10;
            int y = super.posY + getTitleHeight() + 13;

            for (int index = 0; index < super.itemCount; ++index) {
                if (index == this.selectedIndex) {
                    graphics.drawImage(arrowUpImage, x, y - 5, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(arrowDownImage, x, y + 16, Graphics.TOP | Graphics.LEFT);
                }

                ChatData.drawString(graphics, this.digitTexts[index], x, y, 0, 3);
                x += 15;
            }

            return 0;
        }
    }

    public final int processInput() {
        // Each direction is checked separately, so one call can move the selection and change a
        // digit; it always returns 0.
        if (super.input.isRight() && this.selectedIndex < super.itemCount - 1) {
            ++this.selectedIndex;
        }

        if (super.input.isLeft() && this.selectedIndex > 0) {
            --this.selectedIndex;
        }

        if (super.input.isUp()) {
            this.adjustDigit(1);
        }

        if (super.input.isDown()) {
            this.adjustDigit(-1);
        }

        return 0;
    }

    /**
     * Wraps within 0..9: 9+1 gives 0 and 0-1 gives 9.
     */
    private void adjustDigit(int delta) {
        int value = this.digitValues[this.selectedIndex];
        value += delta;
        if (value > 9) {
            value = 0;
        }

        if (value < 0) {
            value = 9;
        }

        this.digitValues[this.selectedIndex] = value;
        this.digitTexts[this.selectedIndex] = String.valueOf(value);
    }

    /** count fields holding the number text, right-aligned with leading zeros (12 in four reads 0012); centred on screen */
    public final void setDigits(String title, String text, int count) {
        super.itemCount = count;
        this.digitValues = new int[count];
        this.digitTexts = new String[count];
        this.selectedIndex = 0;
        int skip = count - (text != null ? text.length() : 0);
        for (int index = 0; index < count; ++index) {
            char c = index >= skip ? text.charAt(index - skip) : '0';
            this.digitValues[index] = c >= '0' && c <= '9' ? c - '0' : 0;
            this.digitTexts[index] = String.valueOf(this.digitValues[index]);
        }
        setText(title);
        setSize(Math.max(count * 15 + 20, 100), getTitleHeight() + 13 + 16 + arrowDownImage.getHeight() + 8);
        layoutCentered();
    }

    public final String getDigits() {
        StringBuffer digits = new StringBuffer();
        for (int index = 0; index < super.itemCount; ++index) {
            digits.append(this.digitValues[index]);
        }
        // the number, without the leading zeros that fill the fields
        return String.valueOf(Integer.parseInt(digits.toString()));
    }

    public static void cinitclone() {
    }
}
