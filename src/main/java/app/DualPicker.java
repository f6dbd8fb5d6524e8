/*
 * Picks two indices shown as stacked sprites: the right item sits bottom-centred on baseY and the
 * left item sits leftSpan above it, with spans looked up from ChatItem offset tables. focus 0
 * selects the upper (left) row and 1 the lower (right) row. Left and right keys, or taps on the 30
 * px arrow boxes, step the focused index with wraparound, while up and down toggle focus; select
 * or left soft yields state 4 and right soft yields 2. Every index or focus change recomputes
 * spans and arrow positions, so painting only reads the cached values.
 */
package app;

import app.galaxy.BoardData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DualPicker extends BurnData {
    private Tile leftItem;
    private Tile rightItem;

    /**
     * Starting at -1 makes the first setIndices call always differ and load both sprites.
     */
    private int leftIndex = -1;
    private int rightIndex = -1;

    private int focus;
    private int leftSpan;
    private int rightSpan;
    private int leftHeight;
    private int rightHeight;
    private int baseY;

    private HitTest leftArrowBounds = new HitTest(0, 0, 30, 30);
    private HitTest rightArrowBounds = new HitTest(0, 0, 30, 30);

    private boolean leftEnabled;
    private boolean rightEnabled;
    private boolean zeroAllowed;

    private String caption2;

    public DualPicker(KeyMapper keys) {
        super(keys);
    }

    /**
     * A right index of 0 spans its own sprite height, and any other index uses
     * rowOffsets[index-1]. The left span adds indentOffsets[leftIndex-1] to the right span, or
     * equals it for index 0; e.g. right 3 and left 2 give rowOffsets[2] and
     * indentOffsets[1]+rowOffsets[2]. A still-negative index leaves its span unchanged.
     */
    private void recalculateSpans() {
        int leftOffsetIndex = this.leftIndex - 1;
        int rightOffsetIndex = this.rightIndex - 1;
        if (this.rightIndex == 0) {
            this.rightSpan = this.rightItem.getHeight();
        } else if (rightOffsetIndex >= 0) {
            this.rightSpan = ChatItem.rowOffsets[rightOffsetIndex];
        }

        if (this.leftIndex == 0) {
            this.leftSpan = this.rightSpan;
        } else if (leftOffsetIndex >= 0) {
            this.leftSpan = ChatItem.indentOffsets[leftOffsetIndex] + this.rightSpan;
        }

        // baseY sits 10 px above the panel's bottom edge.
        this.baseY = super.posY + super.height - 10;
        this.updateBounds();
    }

    private void updateBounds() {
        int y = 0;
        // Both arrow boxes are vertically centred on the focused row: the middle of the left
        // sprite for focus 0, or half the right span for focus 1, minus 15 for half of the 30 px
        // box.
        if (this.focus == 0) {
            y = this.baseY - this.leftSpan - this.leftHeight / 2;
        } else if (this.focus == 1) {
            y = this.baseY - this.rightSpan / 2;
        }

        int x = super.posX + 5;
        y -= 15;
        this.leftArrowBounds.setPosition(x, y);
        // The right box starts 35 px in from the right edge, leaving the same 5 px margin as the
        // left box.
        x = super.posX + super.width - 35;
        this.rightArrowBounds.setPosition(x, y);
    }

    // Sets the left index, wrapping around within 1..49 (0..49 when zero is allowed); index 0 uses the default sprite.
    private void setLeftIndex(int index) {
        int previous = this.leftIndex;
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
            this.leftIndex = index;
            this.leftItem = ResourceManager.getUpperImage(spriteIndex);
            this.leftHeight = this.leftItem.getHeight();
            this.recalculateSpans();
            this.updateBounds();
        }
    }

    // Sets the right index, wrapping around within 1..51 (0..51 when zero is allowed); index 0 uses the default sprite.
    private void setRightIndex(int index) {
        int previous = this.rightIndex;
        int minimum = this.zeroAllowed ? 0 : 1;
        // Same wrap as the left side with 51 as the top: 52 goes to the minimum and values below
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
            this.rightIndex = index;
            this.rightItem = ResourceManager.getLowerImage(spriteIndex);
            this.rightHeight = this.rightItem.getHeight();
            this.recalculateSpans();
            this.updateBounds();
        }
    }

    private void stepFocused(int delta) {
        // Steps on a disabled side are ignored.
        if (this.focus == 0 && this.leftEnabled) {
            this.setLeftIndex(this.leftIndex + delta);
        } else if (this.focus == 1 && this.rightEnabled) {
            this.setRightIndex(this.rightIndex + delta);
        }
    }

    public final void setLeftEnabled(boolean enabled) {
        this.leftEnabled = enabled;
    }

    public final void setRightEnabled(boolean enabled) {
        this.rightEnabled = enabled;
    }

    public final void setZeroAllowed(boolean allowed) {
        this.zeroAllowed = allowed;
    }

    // Sets the left and right indices; the flag is ignored.
    public final void setIndices(int left, int right, boolean flag) {
        this.setLeftIndex(left);
        this.setRightIndex(right);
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
                // Inside the panel, a tap focuses the row whose sprite band contains it; the left
                // check runs second, so where the bands overlap the left row wins. A tap outside
                // the panel returns -1.
                if ((offsetX = x - super.posX) >= 0 && offsetX <= super.width && y >= super.posY && y <= super.posY + super.height) {
                    if (y < this.baseY && y > this.baseY - this.rightHeight) {
                        this.focus = 1;
                        this.recalculateSpans();
                        this.updateBounds();
                    }

                    if (y < this.baseY - this.leftSpan && y > this.baseY - this.leftSpan - this.leftHeight) {
                        this.focus = 0;
                        this.recalculateSpans();
                        this.updateBounds();
                    }

                    return 0;
                } else {
                    offsetX = -1;
                    return offsetX;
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
            int leftY = 0;
            int unusedOffset = 0;
            boolean showArrows = true;
            graphics.setColor(Colors.colorBackground);
            // The focused row is filled with the background colour behind its sprite, and the
            // arrows are shown only if that side is enabled.
            if (this.focus == 0) {
                graphics.fillRect(super.posX + 7, y - this.leftSpan - this.leftHeight, super.width - 14, this.leftHeight);
                showArrows = this.leftEnabled;
            } else if (this.focus == 1) {
                graphics.fillRect(super.posX + 7, y - this.rightSpan, super.width - 14, this.rightSpan);
                showArrows = this.rightEnabled;
            }

            // Anchor 33 is HCENTER|BOTTOM, so each sprite stands on its line: the right one on
            // baseY and the left one leftSpan higher.
            this.rightItem.drawUntransformed(graphics, centerX, y, 33);
            leftY = y - this.leftSpan;
            this.leftItem.drawUntransformed(graphics, centerX, leftY, 33);
            if (showArrows) {
                Image arrow = Colors.getImage(Colors.idxArrow);
                int arrowX = this.leftArrowBounds.getX() + this.leftArrowBounds.getWidth() / 2;
                int arrowY = this.leftArrowBounds.getY() + this.leftArrowBounds.getHeight() / 2;
                // The left arrow is the same image mirrored; both arrows are centred in their
                // boxes.
                BoardData.drawImage(graphics, arrow, arrowX, arrowY, 3);
                graphics.drawImage(arrow, this.rightArrowBounds.getX() + this.leftArrowBounds.getWidth() / 2, arrowY, 3);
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
        this.layoutSmileButton();
    }

    public final void setCaption2(String caption) {
        this.caption2 = caption;
    }

    public final String getCaption() {
        return this.caption2;
    }

    public final int getLeftIndex() {
        return this.leftIndex;
    }

    public final int getRightIndex() {
        return this.rightIndex;
    }
}
