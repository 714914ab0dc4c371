// Stand-ins for Compose runtime internals: the recomposer (its state lock, state, invalidations
// and waiting frame continuation; g0.x1_2 points at it, with g0.q1_2 for its state), and the
// pending key infos of a composition group with their key map.
package runtime

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow

enum class RunnerState { ShutDown, ShuttingDown, Inactive, InactivePendingWork, Idle, PendingWork }

class CompositionRunner {
    @JvmField val stateLock = Any()
    @JvmField val state = MutableStateFlow(RunnerState.Idle)
    @JvmField var closeCause: Throwable? = null
    @JvmField val snapshotInvalidations = q.a0_2()
    /** The continuation of the loop waiting for work, resumed once work is pending. */
    @JvmField var workContinuation: CancellableContinuation<Unit>? = null

    /** Works out the state; with work pending, hands back the waiting continuation to resume. */
    fun takeAwaiterLocked(): CancellableContinuation<Unit>? {
        if (state.value <= RunnerState.ShuttingDown) return null
        if (snapshotInvalidations.size == 0) {
            state.value = RunnerState.Idle
            return null
        }
        state.value = RunnerState.PendingWork
        return workContinuation.also { workContinuation = null }
    }

    // g0.x1_2 names
    val b: Any get() = stateLock
    val r: MutableStateFlow<RunnerState> get() = state
    val g: q.a0_2 get() = snapshotInvalidations
    fun t(): CancellableContinuation<Unit>? = takeAwaiterLocked()
}

class KeyInfo(@JvmField val key: Int, @JvmField val objectKey: Any?)

class PendingKeys(@JvmField val keyInfos: List<KeyInfo>)

data class CompositeKey(val key: Int, val objectKey: Any?)

class KeyMap(@JvmField val map: hashing.HashTableMap)
