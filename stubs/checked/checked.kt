// Stand-in for kotlinx.coroutines' SafeCollector: a sink that passes values on in the collecting
// context; once released it takes no more values.
package checked

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

class CheckedSink(@JvmField val collector: FlowCollector<Any?>, @JvmField val collectContext: CoroutineContext) : FlowCollector<Any?> {
    private var released = false

    /**
     * Unlike SafeCollector, emitting from another context does not throw here.
     */
    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collector was released" }
        collectContext.ensureActive()
        collector.emit(value)
    }

    fun releaseIntercepted() { released = true }
}
