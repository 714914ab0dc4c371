// Stand-in for the sink of takeWhile: passes values on while the condition holds, then aborts the
// collection with an AbortFlowException it owns.
package stopping

import flows.AbortFlowException
import kotlinx.coroutines.flow.FlowCollector

class StoppingSink(@JvmField val kind: Int, @JvmField val condition: suspend (Any?) -> Boolean, @JvmField val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (!condition(value)) throw AbortFlowException(this)
        downstream.emit(value)
    }
}
