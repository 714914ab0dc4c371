// Stand-ins for Compose runtime names under short names: Composer (l_2, p), MutableIntState
// (e1_2), MutableState (h1_2), the recomposer and its state (runtime.CompositionRunner and
// RunnerState), and d_2: updateChangedFlags (N) and the runtime's internal error (u).
package g0

typealias l_2 = androidx.compose.runtime.Composer
typealias p = androidx.compose.runtime.Composer
typealias e1_2 = androidx.compose.runtime.MutableIntState
typealias h1_2 = androidx.compose.runtime.MutableState<Any?>
typealias x1_2 = runtime.CompositionRunner
typealias q1_2 = runtime.RunnerState

object d_2 {
    private const val LOW_BITS = 0b001_001_001_001_001_001_001_001_001_001_0
    private const val HIGH_BITS = LOW_BITS shl 1
    private const val OTHER_BITS = (LOW_BITS or HIGH_BITS).inv()

    /** Turns a caller's changed flags into those passed on a restart: uncertain and same stay, different becomes same-as-known. */
    @JvmStatic fun N(flags: Int): Int {
        val low = flags and LOW_BITS
        val high = flags and HIGH_BITS
        return (flags and OTHER_BITS) or (low or (high shr 1)) or ((low shl 1) and high)
    }

    @JvmStatic fun u(message: String): Nothing = throw IllegalStateException("Compose Runtime internal error. ($message)")
}
