/*
 * Picks two indices shown as stacked sprites: the lower item sits bottom-centred on baseY and the
 * upper item sits upperSpan above it, with spans looked up from ChatItem offset tables. focus 0
 * selects the upper row and 1 the lower row. Left and right keys, or taps on the 30
 * px arrow boxes, step the focused index with wraparound, while up and down toggle focus; select
 * or left soft yields state 4 and right soft yields 2. Every index or focus change recomputes
 * spans and arrow positions, so painting only reads the cached values.
 */
package app;

import app.galaxy.BoardData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DualPicker extends BurnData {
    private Tile upperItem;
    private Tile lowerItem;

    /**
     * Starting at -1 makes the first setIndices call always differ and load both sprites.
     */
    private int upperIndex = -1;
    private int lowerIndex = -1;

    private int focus;
    private int upperSpan;
    private int lowerSpan;
    private int upperHeight;
    private int lowerHeight;
    private int baseY;

    private HitTest leftArrowBounds = new HitTest(0, 0, 30, 30);
    private HitTest rightArrowBounds = new HitTest(0, 0, 30, 30);

    private boolean upperEnabled;
    private boolean lowerEnabled;
    private boolean zeroAllowed;

    private String cellName;

    public DualPicker(KeyMapper keys) {
        super(keys);
    }

    /**
     * A lower index of 0 spans its own sprite height, and any other index uses
     * lowerOffsets[index-1]. The upper span adds upperOffsets[upperIndex-1] to the lower span, or
     * equals it for index 0; e.g. lower 3 and upper 2 give lowerOffsets[2] and
     * upperOffsets[1]+lowerOffsets[2]. A still-negative index leaves its span unchanged.
     */
    private void recalculateSpans() {
        int upperOffsetIndex = this.upperIndex - 1;
        int lowerOffsetIndex = this.lowerIndex - 1;
        if (this.lowerIndex == 0) {
            this.lowerSpan = this.lowerItem.getHeight();
        } else if (lowerOffsetIndex >= 0) {
            this.lowerSpan = ChatItem.lowerOffsets[lowerOffsetIndex];
        }

        if (this.upperIndex == 0) {
            this.upperSpan = this.lowerSpan;
        } else if (upperOffsetIndex >= 0) {
            this.upperSpan = ChatItem.upperOffsets[upperOffsetIndex] + this.lowerSpan;
        }

        // baseY sits 10 px above the panel's bottom edge.
        this.baseY = super.posY + super.height - 10;
        this.updateBounds();
    }

    private void updateBounds() {
        int y = 0;
        // Both arrow boxes are vertically centred on the focused row: the middle of the upper
        // sprite for focus 0, or half the lower span for focus 1, minus 15 for half of the 30 px
        // box.
        if (this.focus == 0) {
            y = this.baseY - this.upperSpan - this.upperHeight / 2;
        } else if (this.focus == 1) {
            y = this.baseY - this.lowerSpan / 2;
        }

        int x = super.posX + 5;
        y -= 15;
        this.leftArrowBounds.setPosition(x, y);
        // The right box starts 35 px in from the right edge, leaving the same 5 px margin as the
        // left box.
        x = super.posX + super.width - 35;
        this.rightArrowBounds.setPosition(x, y);
    }

    // Sets the upper index, wrapping around within 1..49 (0..49 when zero is allowed); index 0 uses the default sprite.
    private void setUpperIndex(int index) {
        int previous = this.upperIndex;
        int minimum = this.zeroAllowed ? 0 : 1;
        // With zero not allowed, 50 wraps to 1 and 0 wraps to 49.
        if (index > 49) {
            index = minimum;
        }

        if (index < minimum) {
            index = 49;
        }

        int spriteIndex;
        if (index == 0) {
            spriteIndex = ResourceManager.defaultUpperId;
        } else {
            spriteIndex = index;
        }

        // The sprite is reloaded and the layout recomputed only on a real change.
        if (index != previous) {
            this.upperIndex = index;
            this.upperItem = ResourceManager.getUpperImage(spriteIndex);
            this.upperHeight = this.upperItem.getHeight();
            this.recalculateSpans();
            this.updateBounds();
        }
    }

    // Sets the lower index, wrapping around within 1..51 (0..51 when zero is allowed); index 0 uses the default sprite.
    private void setLowerIndex(int index) {
        int previous = this.lowerIndex;
        int minimum = this.zeroAllowed ? 0 : 1;
        // Same wrap as the upper side with 51 as the top: 52 goes to the minimum and values below
        // the minimum go to 51; sprites come from getLowerImage.
        if (index > 51) {
            index = minimum;
        }

        if (index < minimum) {
            index = 51;
        }

        int spriteIndex;
        if (index == 0) {
            spriteIndex = ResourceManager.defaultLowerId;
        } else {
            spriteIndex = index;
        }

        if (index != previous) {
            this.lowerIndex = index;
            this.lowerItem = ResourceManager.getLowerImage(spriteIndex);
            this.lowerHeight = this.lowerItem.getHeight();
            this.recalculateSpans();
            this.updateBounds();
        }
    }

    private void stepFocused(int delta) {
        // Steps on a disabled side are ignored.
        if (this.focus == 0 && this.upperEnabled) {
            this.setUpperIndex(this.upperIndex + delta);
        } else if (this.focus == 1 && this.lowerEnabled) {
            this.setLowerIndex(this.lowerIndex + delta);
        }
    }

    public final void setUpperEnabled(boolean enabled) {
        this.upperEnabled = enabled;
    }

    public final void setLowerEnabled(boolean enabled) {
        this.lowerEnabled = enabled;
    }

    public final void setZeroAllowed(boolean allowed) {
        this.zeroAllowed = allowed;
    }

    // Sets the upper and lower indices; the flag is ignored.
    public final void setIndices(int upper, int lower, boolean flag) {
        this.setUpperIndex(upper);
        this.setLowerIndex(lower);
    }

    public final int handlePointer(int x, int y) {
        int result;
        // A base result of 2 is passed on as key code 262144 for the next input pass; a non-zero
        // result from super.processInput does the same.
        if ((result = super.handlePointer(x, y)) == 2) {
            super.input.setKey(262144);
            return 0;
        } else if ((result = super.processInput()) < 0) {
            return result;
        } else if (result != 0) {
            super.input.setKey(262144);
            return 0;
        } else {
            // The arrow boxes step the focused index: the left box steps down and the right box
            // steps up.
            if (this.leftArrowBounds.contains(x, y)) {
                this.stepFocused(-1);
                return 0;
            } else if (this.rightArrowBounds.contains(x, y)) {
                this.stepFocused(1);
                return 0;
            } else {
                int offsetX;
                // Inside the panel, a tap focuses the row whose sprite band contains it; the upper
                // check runs second, so where the bands overlap the upper row wins. A tap outside
                // the panel returns -1.
                if ((offsetX = x - super.posX) >= 0 && offsetX <= super.width && y >= super.posY && y <= super.posY + super.height) {
                    if (y < this.baseY && y > this.baseY - this.lowerHeight) {
                        this.focus = 1;
                        this.recalculateSpans();
                        this.updateBounds();
                    }

                    if (y < this.baseY - this.upperSpan && y > this.baseY - this.upperSpan - this.upperHeight) {
                        this.focus = 0;
                        this.recalculateSpans();
                        this.updateBounds();
                    }

                    return 0;
                } else {
                    return -1;
                }
            }
        }
    }

    public final int processInput() {
        int result;
        if ((result = super.processInput()) < 0) {
            return result;
        } else {
            super.state = 0;
            int keyState = super.input.getState();
            // Only the first matching key acts per call. Focus is then wrapped into 0..1, so up
            // from 0 goes to 1 and down from 1 goes to 0.
            if (super.input.isLeft()) {
                this.stepFocused(-1);
            } else if (super.input.isRight()) {
                this.stepFocused(1);
            } else if (super.input.isUp()) {
                --this.focus;
            } else if (super.input.isDown()) {
                ++this.focus;
            } else if (KeyMapper.isSelectCode(keyState) || KeyMapper.isLeftSoftCode(keyState)) {
                super.state = 4;
            } else if (KeyMapper.isRightSoftCode(keyState)) {
                super.state = 2;
            }

            if (this.focus >= 2) {
                this.focus = 0;
            }

            if (this.focus < 0) {
                this.focus = 1;
            }

            this.updateBounds();
            return super.state;
        }
    }

    public final int paint(Graphics graphics) {
        int result;
        if ((result = super.paint(graphics)) == -1) {
            return -1;
        } else {
            int centerX = super.posX + super.width / 2;
            int y = this.baseY;
            int upperY = 0;
            boolean showArrows = true;
            graphics.setColor(Colors.colorBackground);
            // The focused row is filled with the background colour behind its sprite, and the
            // arrows are shown only if that side is enabled.
            if (this.focus == 0) {
                graphics.fillRect(super.posX + 7, y - this.upperSpan - this.upperHeight, super.width - 14, this.upperHeight);
                showArrows = this.upperEnabled;
            } else if (this.focus == 1) {
                graphics.fillRect(super.posX + 7, y - this.lowerSpan, super.width - 14, this.lowerSpan);
                showArrows = this.lowerEnabled;
            }

            // Anchored at HCENTER|BOTTOM, each sprite stands on its line: the lower one on
            // baseY and the upper one upperSpan higher.
            this.lowerItem.drawUntransformed(graphics, centerX, y, Graphics.HCENTER | Graphics.BOTTOM);
            upperY = y - this.upperSpan;
            this.upperItem.drawUntransformed(graphics, centerX, upperY, Graphics.HCENTER | Graphics.BOTTOM);
            if (showArrows) {
                Image arrow = Colors.getImage(Colors.idxArrow);
                int arrowX = this.leftArrowBounds.getX() + this.leftArrowBounds.getWidth() / 2;
                int arrowY = this.leftArrowBounds.getY() + this.leftArrowBounds.getHeight() / 2;
                // The left arrow is the same image mirrored; both arrows are centred in their
                // boxes.
                BoardData.drawMirrored(graphics, arrow, arrowX, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(arrow, this.rightArrowBounds.getX() + this.leftArrowBounds.getWidth() / 2, arrowY, Graphics.HCENTER | Graphics.VCENTER);
            }

            return 0;
        }
    }

    public final void layoutItems() {
        // recalculateSpans runs after layoutCentered, so baseY and the arrow boxes use the posY
        // and height in effect after it.
        this.layoutCentered();
        this.recalculateSpans();
        this.updateBounds();
        this.layoutTitleIcon();
    }

    public final void setCellName(String name) {
        this.cellName = name;
    }

    public final String getCellName() {
        return this.cellName;
    }

    public final int getUpperIndex() {
        return this.upperIndex;
    }

    public final int getLowerIndex() {
        return this.lowerIndex;
    }
}
