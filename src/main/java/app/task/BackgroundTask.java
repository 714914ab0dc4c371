package app.task;

import android.os.Handler;
import android.os.Looper;

public abstract class BackgroundTask extends CancellableTask {
    public static final PriorityExecutor sharedExecutor;
    static {
        // Handler on the main looper, created and discarded at class load.
        new Handler(Looper.getMainLooper());
        // All subclasses share these five threads, created once at class load.
        sharedExecutor = new PriorityExecutor(5);
    }
}
