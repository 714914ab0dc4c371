package app.task;

import android.os.Looper;

import androidx.loader.content.l_2;

public abstract class BackgroundTask extends CancellableTask {
    public static final PriorityExecutor sharedExecutor;
    static {
        // Handler on the main looper, created and discarded at class load.
        new l_2(Looper.getMainLooper(), 1);
        // All subclasses share these five threads, created once at class load.
        sharedExecutor = new PriorityExecutor(5);
    }
}
