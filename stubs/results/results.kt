// Stand-ins for results: a successful outcome (kotlin.Result) and the result of a back-pressure
// channel call (a result code, 0 for success, and its payload).
package results

object Outcome {
    @JvmStatic fun of(value: Any?): Any = Result.success(value)
}

class DefaultOnBackpressureChannelResult(@JvmField val resultCode: Int, @JvmField val payload: Any?)
