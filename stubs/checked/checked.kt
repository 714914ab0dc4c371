// Stand-in for kotlinx.coroutines' SafeCollector: a sink that passes values on in the collecting
// context; once released it takes no more values.
package checked

import flows.Sink
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

class CheckedSink(@JvmField val collector: Sink, @JvmField val collectContext: CoroutineContext) : Sink {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collector was released" }
        collectContext.ensureActive()
        collector.emit(value)
    }

    fun releaseIntercepted() { released = true }
}
