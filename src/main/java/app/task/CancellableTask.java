/*
 * Exposes a volatile cancellation flag that other threads set and read.
 */
package app.task;

public abstract class CancellableTask {
    public volatile boolean cancelled;

    public final boolean isCancelled() {
        if (!cancelled)
            return false;
        return true;
    }
}
