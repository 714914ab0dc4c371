// Stand-in for the thread factory of the task executor (xUtils' own is private to its PriorityExecutor).
package executors

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Names its threads "xTID#" and a count. */
class TaskThreadFactory : ThreadFactory {
    private val count = AtomicInteger(1)
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, "xTID#" + count.getAndIncrement())
}
