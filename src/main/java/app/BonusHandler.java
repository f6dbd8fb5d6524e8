/*
 * Runs a titled dialog panel whose body is markup loaded into the inherited content view, with a
 * soft-key command bar, a corner icon and a busy indicator. The stage value drives behaviour: 2
 * shows OK and back labels, 3 animates three boxes and hides the icon, and 4 is a confirm prompt
 * whose choices are links in the content, so the command bar is cleared. Accepting is guarded by
 * an arming delay: setArmed(false) stamps the time, and updateTiming re-arms stages 2 and 4 after
 * armDelay and then pushes the labels. processInput turns keys into pendingAction codes that
 * callers read through isActionPending and isAlternateAction.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;
import app.galaxy.MapData;
import javax.microedition.lcdui.Graphics;

public final class BonusHandler extends ChunkData {
    /**
     * Milliseconds the panel stays disarmed after setArmed(false); updateTiming compares it with
     * the time stamped in disarmedAt.
     */
    private long armDelay = 2000L;
    private int command;
    private int stage;
    private int lastAction;
    private long disarmedAt;
    /**
     * Busy-indicator box geometry shared by all instances; boxSpan is the width of three boxes and
     * two gaps, 3*8+2*4 = 32 with the default sizes.
     */
    public static int boxWidth;
    public static int boxHeight;
    public static int boxGap;
    public static int boxSpan;
    /**
     * Cycles 0..3 while stage is 3; boxes are numbered 1..3, so 0 is a phase in which every box is
     * only outlined.
     */
    private int blinkIndex = 0;
    private long lastBlinkTime = 0L;
    private long blinkInterval = 250L;

    /**
     * Value handed to setArmed at the end of every activation.
     */
    private boolean armOnActivate = true;
    private boolean armed = true;
    private String yesLabel;
    private String noLabel;
    private boolean showIcon = true;

    /**
     * Set only at the end of the constructor; both label methods return early until then.
     */
    private boolean ready;
    private Object parent;
    /**
     * 0 when nothing is pending, 2 after a right-soft press, and 4 after select or left soft while
     * armed or after setHints; isActionPending accepts 2 and 4, and isAlternateAction accepts 3
     * and 4.
     */
    private int pendingAction;
    private String title;
    private String expected;
    private int busyX;
    private int busyY;
    private String message;
    private String hintA;
    private String hintB;
    private ChunkData owner;
    private String sourceText;

    static {
        Static.regClass(27);
        cinitclone();
    }

    public BonusHandler(int width, int height, GalaxyCanvas canvas, KeyMapper keys, PointerTracker pointer, CoinData commandBar) {
        super(canvas, keys, pointer);
        this.commandBar = commandBar;
        this.height = height;
        GalaxyCanvas.isCameraOpen();
        boxWidth = 8;
        boxHeight = 4;
        boxGap = 4;
        // Derived here rather than in cinitclone, which resets the three sizes but not the span.
        boxSpan = 3 * boxWidth + 2 * boxGap;

        super.dialogMode = true;
        this.showIcon = GalaxyCanvas.iconsEnabled;
        this.setSize(width, height);
        if (BurnData.tagSprite != null) {
            GalaxyCanvas.isCameraOpen();
            // The icon's tap target is 10 px wider and taller than the sprite; layoutItems
            // positions it around the sprite.
            super.touchArea.setSize(BurnData.tagSprite.getWidth() + 10, BurnData.tagSprite.getHeight() + 10);
        }

        this.ready = true;
    }

    public final void setOwner(ChunkData owner) {
        this.owner = owner;
    }

    public final ChunkData getOwner() {
        return this.owner;
    }

    /**
     * Stage 2 gets OK and back, stage 4 gets yes and no from the text table, and any other stage
     * gets no labels, which setTexts then receives as nulls.
     */
    public final void refreshLabels() {
        if (stage == 2) {
            yesLabel = "OK";
            noLabel = MapData.getText(MapData.TEXT_BACK);
        } else if (stage == 4) {
            yesLabel = MapData.getText(MapData.TEXT_YES);
            noLabel = MapData.getText(MapData.TEXT_NO);
        } else {
            noLabel = null;
            yesLabel = null;
        }
    }

    /**
     * Pushes the current labels to the command bar only once constructed and shown, and, unless
     * force is true, not while the browser is active. Stage 4 always clears both texts because its
     * choices are links in the body.
     */
    public final void applyLabels(boolean force) {
        if (!ready) {
            return;
        }
        if (!force && GalaxyCanvas.isBrowserActive()) {
            return;
        }
        if (!super.shown) {
            return;
        }
        if (stage == 4) {
            super.commandBar.setTexts(null, null);
        } else {
            super.commandBar.setTexts(yesLabel, noLabel);
        }
    }

    /**
     * While disarmed only the negative label is offered, so the positive soft key cannot be taken
     * before updateTiming re-arms.
     */
    private void applyCancelLabel() {
        if (!ready) {
            return;
        }
        if (GalaxyCanvas.isBrowserActive()) {
            return;
        }
        if (stage == 4) {
            super.commandBar.setTexts(null, null);
        } else {
            super.commandBar.setTexts(null, noLabel);
        }
    }

    /**
     * A null source is ignored and the previous text is kept.
     */
    public final void loadSource(String source) {
        if (source == null) {
            return;
        }
        sourceText = source;
        // The paint-pending flag is switched off for the load and then set back, so whatever
        // the load does to the flag is replaced by its earlier value, also when the load fails.
        boolean paintPending = GalaxyCanvas.isPaintPending();

        try {
            GalaxyCanvas.setPaintPending(false);
            super.loadHtml(sourceText);
            GalaxyCanvas.setPaintPending(paintPending);
            // Markup containing links turns the panel into a stage-4 prompt and disarms it, which
            // starts the arming delay.
            if (super.content != null) {
                if (super.content.hasLinks()) {
                    stage = 4;
                    this.applyCancelLabel();
                    this.setArmed(false);
                }
            }
        } catch (Exception e) {
            GalaxyCanvas.setPaintPending(paintPending);
        }

    }

    public final String getSourceText() {
        return sourceText;
    }

    public final int paintFrame(Graphics graphics) {
        int accentColor = Colors.colorHighlight;
        // The accent bar is a rounded rectangle two thirds of the bar height tall, overdrawn by a
        // full-height square rectangle from 10 px in, so only its left end keeps the rounded
        // shape.
        HitTest.fillRoundRect(graphics, super.left, titleTop, super.width, (Colors.getBarHeight() << 1) / 3, 12, 12, accentColor);
        HitTest.fillRect(graphics, super.left + 10, titleTop, super.width - 10, Colors.getBarHeight(), accentColor);

        int result;
        // A -1 from the base frame stops painting here.
        if ((result = super.paintFrame(graphics)) == -1) {
            return -1;
        } else {
            Colors.drawPanel(graphics, super.left, titleTop, super.width, super.height, 0);
            ChatData.drawString(graphics, title, super.left + 7, titleTop, 0, 3);
            int boxY;
            int boxX;
            // Busy indicator: three boxes, one of them filled in turn.
            if (stage == 3) {
                // Advances at most once per 250 ms, however often paint runs; the modulo keeps the
                // index in 0..3.
                if (System.currentTimeMillis() - lastBlinkTime >= blinkInterval) {
                    ++blinkIndex;
                    blinkIndex %= 4;
                    lastBlinkTime = System.currentTimeMillis();
                }

                boxY = busyY;
                // The row starts boxSpan left of busyX, so with default sizes the boxes sit at
                // busyX-32, busyX-20 and busyX-8, and the last one ends at busyX.
                boxX = busyX - boxSpan;

                for (int box = 1; box <= 3; ++box) {
                    graphics.setColor(Colors.colorNone);
                    if (box == blinkIndex) {
                        // Graphics.drawRect covers width+1 by height+1 pixels, so the filled box
                        // is grown by one to match the outlined ones.
                        graphics.fillRect(boxX, boxY, boxWidth + 1, boxHeight + 1);
                    } else {
                        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                    }

                    boxX += boxWidth + boxGap;
                }
            }

            if (showIcon) {
                BurnData.getNoneValue();
                // Drawn centred on the point; subtracting -2 puts the centre half a bar height
                // minus 2 px in from the right edge, and 2 px above the bar's middle.
                BurnData.tagSprite.drawUntransformed(
                        graphics,
                        super.left + super.width - Colors.getBarHeight() / 2 - -2,
                        titleTop + Colors.getBarHeight() / 2 - 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            }

            return 0;
        }
    }

    /**
     * Shrinks the panel to fit its content but never grows it: with content height 100, bar height
     * 20 and padding 4, the fit is 100+20+2*4+5 = 133, and it is taken only if it is below the
     * current height.
     */
    public final void layoutItems() {
        int newHeight = this.height;
        if (super.content != null) {
            int padding = 2 * super.getPadding();
            padding += 5;
            newHeight = super.content.getContentHeight() + Colors.getBarHeight() + padding;
        }

        if (newHeight < this.height) {
            this.height = newHeight;
        }

        // Centring must come before titleTop is taken from top; top then moves below the title
        // bar, so the viewport and the busy indicator start under it.
        this.centerOnScreen();
        super.titleTop = super.top;
        super.top += Colors.getBarHeight();
        super.bodyHeight = super.height - Colors.getBarHeight();
        int offset;
        if (super.content != null) {
            offset = super.top + super.getPadding();
            super.content.setViewport(offset, super.bodyHeight);
        }

        if (showIcon) {
            // offset is half the difference between the touch-area and sprite widths, e.g.
            // (20+10-20)/2 = 5, and it shifts the area right and up by that much.
            offset = (super.touchArea.getWidth() - BurnData.tagSprite.getWidth()) / 2;
            super.touchArea.setPosition(super.left + super.width - super.touchArea.getWidth() - 2 + offset,
                    super.titleTop + 2 - offset);
        }

        // Anchor for the busy indicator's right end: 10 px inside the right edge and 8 px below
        // the title bar.
        busyX = super.left + super.width - 10;
        busyY = super.top + 8;
    }

    /**
     * Centres horizontally on the screen and vertically on the canvas centre for this panel,
     * returning how far top moved.
     */
    public final int centerOnScreen() {
        int previousTop = super.top;
        super.left = (GalaxyCanvas.screenWidth - super.width) / 2;
        super.top = GalaxyCanvas.getCenterY(this) - super.height / 2;
        return super.top - previousTop;
    }

    public final void clearSelection() {
        super.setSelected(false);
    }

    public final int processInput() {
        // In the busy stage, a right-soft press is cleared from the key mapper before the
        // right-soft check below reads the state.
        if (stage == 3) {
            int state = super.keys.getState();
            if (KeyMapper.isRightSoftCode(state)) {
                super.keys.clearAll();
            }
        }

        // Recorded on every call; setHints overwrites it with its own action.
        lastAction = 1;
        // Right soft takes precedence and reports pending action 2 without passing the key to the
        // base class.
        if (KeyMapper.isRightSoftCode(this.keys.getState())) {
            this.pendingAction = 2;
            return 2;
        } else {
            // Reset before the base class runs, so a pending action set during super.processInput,
            // such as by a call to setHints, is detected right after and reported as 2.
            this.pendingAction = 0;
            int result;
            if ((result = super.processInput()) == -1) {
                return 0;
            } else if (this.pendingAction != 0) {
                return 2;
            } else {
                int keyState = super.keys.getState();
                // Without links the base result is discarded, so the select check below decides
                // the outcome.
                if (super.content == null || !super.content.hasLinks()) {
                    result = 0;
                }

                // Select or left soft accepts only when the panel is armed and the content has no
                // focused element; otherwise the key belongs to the content.
                if (result == 0 && armed && super.content != null && !super.content.hasFocus()) {
                    if (KeyMapper.isSelectCode(keyState) || KeyMapper.isLeftSoftCode(keyState)) {
                        this.pendingAction = 4;
                        return 2;
                    }
                }

                return result;
            }
        }
    }

    public final void activate() {
        this.activateInternal(true);
    }

    /**
     * activate refreshes the labels from the stage, while showConfirm passes false so its custom
     * labels survive. armOnActivate is applied last, after the stage-specific changes.
     */
    private void activateInternal(boolean refresh) {
        super.activate();
        if (refresh) {
            this.refreshLabels();
            if (stage == 4) {
                armed = false;
            }
        }

        if (stage == 3) {
            showIcon = false;
        }

        this.setArmed(armOnActivate);
    }

    public final void setType(int stage) {
        this.stage = stage;
    }

    public final int getType() {
        return stage;
    }

    public final void setCommand(int command) {
        this.command = command;
    }

    public final int getCommand() {
        return command;
    }

    /**
     * Re-arms only stages 2 and 4: if disarmed at t=1000 ms, the panel arms on the first update at
     * or after 3000 ms and then pushes its labels. Other stages stay disarmed until setArmed is
     * called.
     */
    public final int updateTiming() {
        int result;
        if ((result = super.updateTiming()) == -1) {
            return -1;
        } else {
            if (!armed) {
                armed = ((stage == 2 || stage == 4)
                        && System.currentTimeMillis() - disarmedAt >= armDelay);
                if (armed) {
                    this.applyLabels(false);
                }
            }

            return 0;
        }
    }

    public final int getLastAction() {
        return lastAction;
    }

    // Follows the parent chain through nested handlers and returns the last one.
    public final BonusHandler findRoot() {
        Object current = parent;
        // Stays null when the direct parent is missing or is not a BonusHandler.
        BonusHandler handler = null;

        for(; current != null && current instanceof BonusHandler; current = handler.parent) {
            handler = (BonusHandler)current;
        }

        return handler;
    }

    public final Object getParent() {
        return parent;
    }

    public final void setParent(Object parent) {
        this.parent = parent;
    }

    public final void setArmOnActivate(boolean armOnActivate) {
        this.armOnActivate = armOnActivate;
    }

    /**
     * Arming shows the full labels at once; disarming shows only the negative label and stamps the
     * start of the delay that updateTiming measures.
     */
    public final void setArmed(boolean armed) {
        this.armed = armed;
        if (this.armed) {
            this.applyLabels(false);
        } else {
            this.applyCancelLabel();
            disarmedAt = System.currentTimeMillis();
        }

    }

    /**
     * A tap on the visible icon is turned into key code 262144 and reported as 1. Other taps reach
     * the base handler only inside the panel, and every tap is reset here.
     */
    public final int handlePointer() {
        int prevX = super.pointer.getPrevX();
        int prevY = super.pointer.getPrevY();

        if (showIcon && super.pointer.isTapping() && super.touchArea.contains(prevX, prevY)) {
            super.pointer.reset();
            super.keys.setKey(262144);
            return 1;
        } else {
            if (HitTest.contains(super.left, super.titleTop, super.width, super.height, prevX, prevY)) {
                super.handlePointer();
            }

            if (super.pointer.isTapping()) {
                super.pointer.reset();
            }

            return 0;
        }
    }

    public final boolean isActionPending() {
        if (pendingAction != 2 && pendingAction != 4) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isAlternateAction() {
        if (pendingAction != 3 && pendingAction != 4) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Null is ignored. The normalised text is wrapped to the space left of the touch area, and
     * only the first element of the result is kept as the title.
     */
    public final void setTitle(String text) {
        if (text == null) {
            return;
        }

        title = ChatData.wrapTextWithFlag(BossData.normalize(text), super.width - 10 - super.touchArea.getWidth(), 1, 3, false)[0];
    }

    public final void setExpected(String expected) {
        this.expected = expected;
    }

    /**
     * Compared through BoardData.stringsEqual against the value given to setExpected, which may
     * still be unset.
     */
    public final boolean matchesExpected(String text) {
        return BoardData.stringsEqual(expected, text);
    }

    /**
     * Builds a centred pair of links with ids confirm_yes and confirm_no under the message. If
     * either label is null, both are replaced by the stage-4 yes and no texts.
     */
    public final void showConfirm(String message, String yes, String no, String hintA, String hintB, boolean activate) {
        stage = 4;
        this.message = message;
        this.hintA = hintA;
        this.hintB = hintB;
        yesLabel = yes;
        noLabel = no;
        if (yesLabel == null || noLabel == null) {
            this.refreshLabels();
        }

        String html = this.message + "<br><space h=\"30%\" />" + "<table align=\"center\">" + "<tr><td w=\"100%\">";
        html = html + Listener.makeLink(yesLabel, null, "confirm_yes");
        html = html + "  ";
        html = html + Listener.makeLink(noLabel, null, "confirm_no");
        html = html + "</td></tr></table>" + "<space h=\"5\" />";
        // Loading must precede the selection, scrolling and layout, since layoutItems sizes the
        // panel from the loaded content; scrolling by minus the full content height returns to the
        // top.
        this.loadSource(html);
        super.content.setSelection(0);
        super.content.scrollBy(0, -super.content.getContentHeight());
        this.layoutItems();
        if (activate) {
            this.activateInternal(false);
        }

        // Disarmed last, so the prompt cannot be accepted until armDelay has passed.
        this.setArmed(false);
    }

    /**
     * Null hints leave the previous ones in place. pendingAction becomes 4, which both
     * isActionPending and isAlternateAction accept.
     */
    public final void setHints(int action, String hintA, String hintB) {
        lastAction = action;
        if (hintA != null) {
            this.hintA = hintA;
        }

        if (hintB != null) {
            this.hintB = hintB;
        }

        this.pendingAction = 4;
    }

    public final String getHintB() {
        return hintB;
    }

    public final String getHintA() {
        return hintA;
    }

    /**
     * The value given to setExpected; while it is unset, actions of links in the dialog are
     * reported to the dialog instead of the page.
     */
    public final String getExpected() {
        return expected;
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Resets the box sizes without touching boxSpan, which only the constructor computes.
     */
    public static void cinitclone() {
        boxWidth = 8;
        boxHeight = 4;
        boxGap = 4;
    }
}
