/*
 * Runs submitted tasks on a fixed-size thread pool whose waiting queue is ordered by one shared
 * comparator, so queued tasks start in comparator order rather than submission order.
 */
package app.task;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import app.util.PriorityComparator;
import executors.TaskThreadFactory;

public final class PriorityExecutor implements Executor {
    static {
        // Created and discarded at class load.
        new AtomicLong(0L);
    }

    public static final TaskThreadFactory threadFactory = new TaskThreadFactory();
    public static final PriorityComparator comparator = new PriorityComparator(2);
    public final ThreadPoolExecutor executor;

    public PriorityExecutor(int poolSize) {
        // 256 is only the initial capacity, because a PriorityBlockingQueue grows without bound.
        PriorityBlockingQueue workQueue = new PriorityBlockingQueue<>(256, comparator);
        // Since the queue never refuses, the pool stays at poolSize and never reaches 256.
        executor = new ThreadPoolExecutor(poolSize, 256, 1L, TimeUnit.SECONDS, workQueue, threadFactory);
    }

    @Override
    public final void execute(Runnable runnable) {
        // Once poolSize threads are busy, the runnable waits in the ordered queue.
        executor.execute(runnable);
    }
}
