package util;

/** Set once by cancel(); long-running work polls isCancelled(). */
public class CancelToken {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
