// Stand-ins for the task executor's thread factory and main-thread handler (short names).
package androidx.loader.content

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Names its threads "xTID#" and a count. */
class h_2(@JvmField val kind: Int) : ThreadFactory {
    private val count = AtomicInteger(1)
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, "xTID#" + count.getAndIncrement())
}

/** A handler on the given looper. */
class l_2(looper: Looper, @JvmField val kind: Int) : Handler(looper)
