/*
 * Records pointer events in live fields and hands them to the game loop as a per-frame snapshot.
 * press, move and release write the cur, down, pressed, changed and released fields under the
 * static lock. snapshot copies those into prev, anchor, dragging, moving and tapping, which the
 * queries read, so a query sees input only after the next snapshot.
 */
package app;

public final class PointerTracker {
    private int prevX;
    private int prevY;
    private int curX;
    private int curY;
    private int downX;
    private int downY;
    /**
     * Press position as of the last snapshot; deltaX and deltaY measure from here.
     */
    private int anchorX;
    private int anchorY;
    private boolean dragging;
    private boolean tapping;
    private boolean moving;
    private boolean pressed;
    private boolean changed;
    private boolean released;
    private boolean suspended;

    public static int pointerState = 0;

    private static Object lock;

    static {
        Static.regClass(18);
        cinitclone();
    }

    public static void cinitclone() {
        lock = new Object();
    }

    public PointerTracker() {
        System.getProperty("microedition.platform");
        pointerState = 0;
    }

    public final void snapshot() {
        synchronized (lock) {
            prevX = curX;
            prevY = curY;
            anchorX = downX;
            anchorY = downY;
            dragging = pressed;
            moving = changed;
            tapping = released;
        }
    }

    public final void press(int x, int y) {
        synchronized (lock) {
            downX = x;
            curX = x;
            downY = y;
            curY = y;
            pressed = true;
            changed = true;
            released = false;
            suspended = false;
        }
    }

    public final void move(int x, int y) {
        synchronized (lock) {
            curX = x;
            curY = y;
            changed = true;
        }
    }

    /**
     * When suspended is set, the release leaves released false, so the next snapshot reports no
     * tap. changed is cleared either way, and press resets suspended.
     */
    public final void release() {
        synchronized (lock) {
            if (suspended) {
                changed = false;
            } else {
                released = true;
                changed = false;
            }
        }
    }

    public final boolean isActive() {
        return moving || tapping || dragging;
    }

    /**
     * Sets the anchor to the last snapshot position so deltaX restarts at 0. It also writes downX,
     * so the next snapshot keeps the new anchor instead of restoring the old one. persist is not
     * read.
     */
    public final void beginHorizontal(boolean persist) {
        anchorX = prevX;
        downX = prevX;
        suspended = true;
    }

    public final void beginVertical(boolean persist) {
        anchorY = prevY;
        downY = prevY;
        suspended = true;
    }

    public final int deltaX() {
        return prevX - anchorX;
    }

    public final int deltaY() {
        return prevY - anchorY;
    }

    public final boolean consumeDrag() {
        return isDragging(true);
    }

    /**
     * Clearing also drops pressed, so the next snapshot does not raise dragging again until a new
     * press.
     */
    public final boolean isDragging(boolean clear) {
        boolean result = dragging;
        if (clear) {
            clearDragging();
        }
        return result;
    }

    public final boolean isTapping() {
        return tapping;
    }

    public final boolean isMoving() {
        return moving;
    }

    public final int getPrevX() {
        return prevX;
    }

    public final int getPrevY() {
        return prevY;
    }

    /**
     * Clears the flags in both layers but keeps the coordinates and suspended.
     */
    public final void reset() {
        synchronized (lock) {
            pressed = false;
            dragging = false;
            tapping = false;
            moving = false;
            changed = false;
            released = false;
        }
    }

    public final void clearDragging() {
        synchronized (lock) {
            dragging = false;
            pressed = false;
        }
    }

    public final void suspend() {
        suspended = true;
    }
}
