// Stand-in for Compose runtime's SnapshotStateObserver: changes applied to states are queued in
// pendingChanges (null, a Set or a List of Sets), drained into the observed scopes that read
// them, and sent to each scope's onChanged. A state object tells which kinds of reader read it.
package observation

import hashing.MutableScatterSet
import java.util.concurrent.atomic.AtomicReference
import vectors.GrowVector

class StateObserver(@JvmField val onChangedExecutor: (() -> Any?) -> Unit) {
    @JvmField val pendingChanges = AtomicReference<Any?>(null)
    @JvmField val observedScopes = GrowVector(arrayOfNulls<ObservedScope>(16))
    @JvmField var sendingNotifications = false

    /** Takes the oldest queued change set, or null when none is queued. */
    private fun removeChanges(): Set<*>? {
        while (true) {
            val old = pendingChanges.get()
            val (taken, rest) = when (old) {
                null -> return null
                is Set<*> -> old to null
                is List<*> -> (old[0] as Set<*>) to (if (old.size == 2) old[1] else if (old.size > 2) old.subList(1, old.size) else null)
                else -> throw IllegalStateException("Unexpected notification")
            }
            if (pendingChanges.compareAndSet(old, rest)) return taken
        }
    }

    companion object {
        /** Moves queued changes into the scopes that read them; true when a scope has changes to send. */
        @JvmStatic
        fun drainChanges(observer: StateObserver): Boolean {
            if (synchronized(observer.observedScopes) { observer.sendingNotifications }) return false
            var hasValues = false
            while (true) {
                val changes = observer.removeChanges() ?: return hasValues
                synchronized(observer.observedScopes) {
                    for (i in 0 until observer.observedScopes.size) {
                        hasValues = observer.observedScopes.content[i]!!.recordInvalidation(changes) || hasValues
                    }
                }
            }
        }
    }
}

/** A scope of observed reads: the values it read, and the changed ones waiting to be sent. */
class ObservedScope(@JvmField val onChanged: (Any?) -> Unit) {
    @JvmField val readValues = HashSet<Any?>()
    @JvmField val pendingChanges = MutableScatterSet()

    fun recordInvalidation(changes: Set<*>): Boolean {
        var recorded = false
        // Here the changed values themselves are queued for onChanged, while Compose's scope map
        // queues the observed scopes that read them and also follows derived states whose
        // dependencies changed.
        for (value in changes) if (value in readValues) recorded = pendingChanges.add(value) || recorded
        return recorded
    }
}

/** A state object (StateObjectImpl); isReadIn tells whether a reader of the given kind bits read it (1 composition, 4 snapshot flow). */
open class StateObjectImpl(@JvmField var readerKinds: Int) {
    fun isReadIn(kind: Int): Boolean = (readerKinds and kind) != 0
}
