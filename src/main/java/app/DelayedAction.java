package app;

/**
 * A screen element that navigates to a page after a delay.
 */
public final class DelayedAction extends Widget {

    /**
     * Creates a delayed action for the given page.
     */
    public DelayedAction(String page, int seconds, ChunkData cd) {
        super(cd);
        this.pageName = page;
        this.delayMs = seconds * 1000;
    }

    public final boolean animate() {
        if (startTime < 0L) return false;
        if (startTime == 0L) startTime = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        if (now - startTime >= delayMs) {
            if (pageName != null) {
                screen.navigate(pageName, false);
                pageName = null;
            }
        }
        return false;
    }

    public final void cancel() {
        startTime = -1L;
    }

    public final void restart() {
        startTime = 0L;
    }

    private String pageName;
    private long startTime;
    private long delayMs;
}
