// Stand-ins for dependency provision: a factory, the dependency it makes, and the pending task completions kept under a lock.
package inject

import com.google.android.gms.tasks.TaskCompletionSource

interface InstanceFactory {
    fun createInstance(): Any?
}

interface Dependency

class PendingTasks {
    @JvmField val lock = Any()
    @JvmField val pending = HashSet<TaskCompletionSource<*>>()
}
