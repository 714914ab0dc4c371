// Stand-in for the sink of takeWhile: passes values on while the condition holds, then aborts the
// collection with an AbortFlowException it owns.
package stopping

import blocks.ConditionBlock
import flows.AbortFlowException
import flows.Sink

class StoppingSink(@JvmField val kind: Int, @JvmField val condition: ConditionBlock, @JvmField val downstream: Sink) : Sink {
    override suspend fun emit(value: Any?) {
        if (!condition(value)) throw AbortFlowException(this)
        downstream.emit(value)
    }
}
