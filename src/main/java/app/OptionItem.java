/*
 * Shows a caption on the left and one of several choices, as bracketed text or an image, on the
 * right, cycled with the left and right keys. layoutValue measures the choice area and narrows the
 * caption's text line to the space left of it, so it has to run after the width or the selection
 * changes. A popup index and a plain int value are kept alongside the selection; neither is
 * written back to it.
 */
package app;

import app.galaxy.TextLine;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionItem extends BurnData {

    /**
     * Each text choice wrapped in square brackets.
     */
    private String[] options;
    /**
     * Taken from the images when both arrays are given, otherwise from the texts.
     */
    private int optionCount;
    private int selectedIndex;
    private int value;
    private boolean selectedOnly;
    private TextLine labelLine;
    private boolean textMode;
    private Image[] images;
    private String label;
    /**
     * Left edge of the choice area inside the item and the caption's width limit; 170 until
     * layoutValue runs.
     */
    private int valueX = 170;
    private int valueWidth = 170;
    private boolean popupOpen;
    private int popupIndex;

    public OptionItem(KeyMapper keyMapper, String caption, String[] optionTexts, Image[] optionImages, boolean showText) {
        super(keyMapper);
        font = 2;
        if (optionTexts != null) {
            options = new String[optionTexts.length];
            for (int i = 0; i < optionTexts.length; i++) {
                options[i] = "[" + optionTexts[i] + "]";
            }
            optionCount = options.length;
        }
        if (optionImages != null) {
            images = optionImages;
            optionCount = optionImages.length;
        }
        textMode = showText;
        label = caption;
        if (labelLine == null) {
            labelLine = new TextLine(caption, valueX, font);
        } else {
            labelLine.setText(caption, valueX);
        }
    }

    private void refreshLabel() {
        if (labelLine != null) {
            labelLine.setText(label, valueX);
        }
    }

    /**
     * Only y, width and height are used, and x is fixed at 5. Also switches measuring to the
     * selected choice alone.
     */
    public final void setBounds(int x, int y, int width, int height, boolean isFocused) {
        setSize(width, height);
        setPosition(5, y);
        selectedOnly = true;
        layoutValue();
        refreshLabel();
    }

    /**
     * Text mode measures the selected choice, or the widest one, in font 3 and shifts 5 pixels
     * left; image mode reserves 20; with no texts the area is 0 wide. Example: width 170 and a
     * 40-pixel choice give valueX 125.
     */
    private void layoutValue() {
        valueWidth = 0;
        int width = 0;
        int offset = 0;
        if (options != null) {
            if (textMode) {
                int w;
                if (selectedOnly) {
                    width = ChatData.stringWidth(options[selectedIndex], 3);
                } else {
                    for (int i = 0; i < optionCount; i++) {
                        if ((w = ChatData.stringWidth(options[i], 3)) > width) {
                            width = w;
                        }
                    }
                }
                valueWidth = width;
                offset = -5;
            } else {
                valueWidth = 20;
            }
        }
        valueX = this.width - valueWidth + offset;
        labelLine.setText(labelLine.getText(), valueX);
    }

    public final void onFocusChange(int y) {
    }

    public final void restartLabelScroll() {
        labelLine.startScroll();
    }

    public final int stepLabelScroll() {
        labelLine.scrollStep();
        return 0;
    }

    /**
     * Caption at the left, vertically centred; a text choice is centred in the value area, and an
     * image is placed so its right edge meets the item's right edge.
     */
    public final int paintValue(Graphics graphics) {
        ChatData.drawString(graphics, labelLine.getVisibleText(), posX, posY + height / 2, 2, font);
        if (textMode) {
            if (options != null) {
                int optionX = posX + this.width - valueWidth / 2;
                int centerY = posY + height / 2;
                ChatData.drawString(graphics, options[selectedIndex], optionX, centerY, 3, 3);
            }
        } else if (images != null) {
            int imageX = posX + this.width - images[selectedIndex].getWidth();
            int imageY = posY + height / 2;
            graphics.drawImage(images[selectedIndex], imageX, imageY, Graphics.VCENTER | Graphics.LEFT);
        }
        return 0;
    }

    public final void paintBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(posX - 2, posY, this.width + 4, height);
    }

    /**
     * Right and left wrap around: with 3 choices, right from 2 gives 0 and left from 0 gives 2.
     * Select or left soft returns 3, anything else 0.
     */
    public final int processInput() {
        this.state = 0;
        int state = input.getState();
        if (input.isRight()) {
            selectedIndex++;
        } else if (input.isLeft()) {
            selectedIndex--;
        } else if (KeyMapper.isSelectCode(state) || KeyMapper.isLeftSoftCode(state)) {
            this.state = 3;
        }
        if (selectedIndex >= optionCount) {
            selectedIndex = 0;
        }
        if (selectedIndex < 0) {
            selectedIndex = optionCount - 1;
        }
        return this.state;
    }

    public final void nextOption() {
        selectedIndex++;
        if (selectedIndex >= optionCount) {
            selectedIndex = 0;
        }
    }

    /**
     * Moves vertically only; x is ignored.
     */
    public final void shiftBy(int x, int y) {
        setPosition(posX, posY + y);
    }

    public final int getSelection() {
        return selectedIndex;
    }

    /**
     * Out-of-range values are ignored; otherwise the value area and caption are laid out again.
     */
    public final void setSelection(int value) {
        if (value < 0 || value >= optionCount) {
            return;
        }
        selectedIndex = value;
        layoutValue();
        refreshLabel();
    }

    /** Opens the option list with the current option highlighted. */
    public final void openPopup() {
        popupIndex = selectedIndex;
        popupOpen = true;
    }

    public final boolean isPopupOpen() {
        return popupOpen;
    }

    /**
     * Set from the selection by openPopup; closePopup does not copy it back.
     */
    public final int getPopupIndex() {
        return popupIndex;
    }

    public final void closePopup() {
        popupOpen = false;
    }

    /**
     * Stored apart from the selection.
     */
    public final void setValue(int newValue) {
        value = newValue;
    }

    public final int getValue() {
        return value;
    }
}
