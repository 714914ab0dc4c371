// Stand-ins for the executor results are dispatched on, and the thread factory of the task executor
// (xUtils' own is private to its PriorityExecutor).
package executors

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

typealias TaskExecutor = java.util.concurrent.Executor

/** Names its threads "xTID#" and a count. */
class TaskThreadFactory : ThreadFactory {
    private val count = AtomicInteger(1)
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, "xTID#" + count.getAndIncrement())
}
