// Stand-ins for kotlinx.coroutines flow internals: catchFrom collects a flow and hands back the failure
// it raised (a failure of the collector is rethrown); FilteringSink drops values while the predicate
// holds; AbortFlowException is the abort a collector raises to stop collection.
package flows

import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

object SourceErrors {
    @JvmStatic
    suspend fun catchFrom(source: Flow<Any?>, sink: FlowCollector<Any?>): Throwable? {
        var fromSink: Throwable? = null
        try {
            source.collect { value ->
                try {
                    sink.emit(value)
                } catch (e: Throwable) {
                    fromSink = e
                    throw e
                }
            }
        } catch (e: Throwable) {
            // Only the exact failure the sink threw is rethrown. kotlinx.coroutines' catchImpl
            // also rethrows the caller's own cancellation, and when the sink failed too, it throws
            // rather than returning the upstream error.
            if (e === fromSink) throw e
            return e
        }
        return null
    }
}

/** Drops values while predicate holds; from the first value that fails it, passes all on. */
class FilteringSink(
    @JvmField val matched: Ref.BooleanRef,
    @JvmField val downstream: FlowCollector<Any?>,
    @JvmField val predicate: kotlin.jvm.functions.Function2<Any?, Any?, Any?>,
) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        if (matched.element) return downstream.emit(value)
        if (!(predicate as suspend (Any?) -> Boolean)(value)) {
            matched.element = true
            downstream.emit(value)
        }
    }
}

class AbortFlowException(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
