// Stand-in for lifecycle's own holder of an owner's saved-state handles (SavedStateHandlesVM, internal
// to the library: reached by name).
@file:JvmName("SavedStateHandlesAccess")
package androidx.lifecycle

/** Lifecycle's own holder of the owner's SavedStateHandles, made on first use. */
fun savedStateHandlesHolder(owner: ViewModelStoreOwner): Any = Class.forName("androidx.lifecycle.SavedStateHandleSupport")
    .getMethod("getSavedStateHandlesVM", ViewModelStoreOwner::class.java).invoke(null, owner)!!
