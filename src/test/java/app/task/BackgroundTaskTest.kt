/*
 * Checks BackgroundTask's shared executor. The test fills every worker with blocking tasks, queues
 * four PriorityRunnable tasks, and then frees a single thread, so one worker drains the queue. The
 * recorded order therefore reflects only the queue's ordering: lower priority numbers first, and
 * equal priorities in submission order. Worker threads are also checked to carry the xTID# name
 * prefix.
 */
package app.task

import app.util.PriorityRunnable
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundTaskTest {
    @Test
    fun sharedExecutorRunsQueuedTasksInComparatorOrder() {
        val executor = BackgroundTask.sharedExecutor
        val started = CountDownLatch(5)
        val releaseOne = CountDownLatch(1)
        val releaseRest = CountDownLatch(1)
        val threads = Collections.synchronizedSet(HashSet<String>())
        // Five blockers take the five threads, so the rest wait in the queue.
        repeat(5) { i ->
            executor.execute {
                threads += Thread.currentThread().name
                started.countDown()
                (if (i == 0) releaseOne else releaseRest).await()
            }
        }
        // Waiting until all five blockers have started makes the prioritized tasks land in the
        // queue rather than on an idle thread.
        assertTrue(started.await(5, TimeUnit.SECONDS))
        val order = Collections.synchronizedList(ArrayList<String>())
        val done = CountDownLatch(4)
        for ((priority, name) in listOf(3 to "low", 1 to "first", 2 to "middle", 1 to "second")) {
            executor.execute(PriorityRunnable(priority) { order += name; done.countDown() })
        }
        // One freed thread drains the queue: by priority, then first in first out.
        releaseOne.countDown()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        releaseRest.countDown()
        // Five distinct names show the five blockers ran at once on separate threads.
        assertEquals(5, threads.size)
        assertTrue(threads.all { it.startsWith("xTID#") })
        assertEquals(listOf("first", "second", "middle", "low"), order)
    }
}
