// Stand-ins for Compose runtime internals: the recomposer (its state lock, state, invalidations
// and waiting frame continuation), the read-only Set view of a scatter set, the pending key infos of
// a composition group with their key map, updateChangedFlags and the runtime's internal error.
package runtime

import hashing.MutableScatterSet
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow

enum class RunnerState { ShutDown, ShuttingDown, Inactive, InactivePendingWork, Idle, PendingWork }

class CompositionRunner {
    @JvmField val stateLock = Any()
    @JvmField val state = MutableStateFlow(RunnerState.Idle)
    @JvmField var closeCause: Throwable? = null
    @JvmField val snapshotInvalidations = MutableScatterSet()
    /** The continuation of the loop waiting for work, resumed once work is pending. */
    @JvmField var workContinuation: CancellableContinuation<Unit>? = null

    /** Works out the state; with work pending, hands back the waiting continuation to resume. */
    fun takeAwaiterLocked(): CancellableContinuation<Unit>? {
        // Past shutting down this only returns null, while Compose's recomposer also clears its
        // invalidations and cancels the waiting continuation.
        if (state.value <= RunnerState.ShuttingDown) return null
        // Only snapshot invalidations count as work here, while the recomposer also weighs
        // composition invalidations, frame awaiters and its runner job.
        if (snapshotInvalidations.size == 0) {
            state.value = RunnerState.Idle
            return null
        }
        state.value = RunnerState.PendingWork
        return workContinuation.also { workContinuation = null }
    }

}

/** ScatterSetWrapper: a read-only Set view of a scatter set. */
class ScatterSetWrapper(@JvmField val set: MutableScatterSet) : AbstractSet<Any?>() {
    override val size: Int get() = set.size
    override fun contains(element: Any?): Boolean = set.contains(element)
    override fun iterator(): Iterator<Any?> = set.toList().iterator()
}

private const val LOW_BITS = 0b001_001_001_001_001_001_001_001_001_001_0
private const val HIGH_BITS = LOW_BITS shl 1
private const val OTHER_BITS = (LOW_BITS or HIGH_BITS).inv()

/** Turns a caller's changed flags into those passed on a restart: uncertain and same stay, different becomes same-as-known. */
fun updateChangedFlags(flags: Int): Int {
    val low = flags and LOW_BITS
    val high = flags and HIGH_BITS
    return (flags and OTHER_BITS) or (low or (high shr 1)) or ((low shl 1) and high)
}

fun composeRuntimeError(message: String): Nothing = throw IllegalStateException("Compose Runtime internal error. ($message)")

class KeyInfo(@JvmField val key: Int, @JvmField val objectKey: Any?)

class PendingKeys(@JvmField val keyInfos: List<KeyInfo>)

data class CompositeKey(val key: Int, val objectKey: Any?)

class KeyMap(@JvmField val map: hashing.HashTableMap)
