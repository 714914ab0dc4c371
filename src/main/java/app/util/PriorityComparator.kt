/*
 * Gives queued runnables a priority and a creation number, so a priority queue runs lower
 * priorities first and breaks ties by creation order.
 */
package app.util

import java.util.concurrent.atomic.AtomicLong

/**
 * Orders queued runnables by priority, lower first; runnables of equal priority run in the order
 * they were made (first in, first out). A runnable that is not a [PriorityRunnable] has priority 0.
 */
class PriorityComparator(@JvmField val kind: Int) : Comparator<Runnable> {
    override fun compare(a: Runnable, b: Runnable): Int {
        // Example: priorities 1 and 2 give a negative result, so the first runs first; two
        // priority-0 runnables fall through to the sequence check.
        val byPriority = priorityOf(a).compareTo(priorityOf(b))
        return if (byPriority != 0) byPriority else sequenceOf(a).compareTo(sequenceOf(b))
    }

    private fun priorityOf(r: Runnable) = (r as? PriorityRunnable)?.priority ?: 0
    /**
     * Plain runnables get sequence 0, so they tie with each other and never sort after a
     * PriorityRunnable of the same priority.
     */
    private fun sequenceOf(r: Runnable) = (r as? PriorityRunnable)?.sequence ?: 0L
}

/** A runnable with a priority and the order it was made in. */
class PriorityRunnable(@JvmField val priority: Int, private val runnable: Runnable) : Runnable {
    /**
     * Taken from a process-wide counter when the wrapper is constructed, so it records creation
     * order rather than enqueue order.
     */
    @JvmField val sequence = SEQUENCE.getAndIncrement()

    override fun run() = runnable.run()

    private companion object {
        val SEQUENCE = AtomicLong(0L)
    }
}
