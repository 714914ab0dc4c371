// Stand-ins for androidx.lifecycle classes under short names: LifecycleOwner, ViewModelStoreOwner,
// the view-tree owner helpers (hand on to lifecycle's), the two steps of finding a view tree's
// ViewModelStoreOwner, and lifecycle's own holder of an owner's saved-state handles.
@file:JvmName("LifecycleShortNames")

package androidx.lifecycle

import android.view.View

typealias w_2 = LifecycleOwner
typealias b1_2 = ViewModelStoreOwner

object r0_2 {
    @JvmStatic fun e(view: View): LifecycleOwner? = view.findViewTreeLifecycleOwner()
    @JvmStatic fun h(view: View, owner: LifecycleOwner) = view.setViewTreeLifecycleOwner(owner)
    @JvmStatic fun i(view: View, owner: ViewModelStoreOwner) = view.setViewTreeViewModelStoreOwner(owner)

    /** Lifecycle's own holder of the owner's SavedStateHandles (internal: reached by name), made on first use. */
    @JvmStatic fun g(owner: ViewModelStoreOwner): Any = Class.forName("androidx.lifecycle.SavedStateHandleSupport")
        .getMethod("getSavedStateHandlesVM", ViewModelStoreOwner::class.java).invoke(null, owner)!!
}

object c1_2 {
    @JvmField val d: (View) -> View? = { it.parent as? View }
    @JvmField val e: (View) -> ViewModelStoreOwner? = {
        it.getTag(androidx.lifecycle.viewmodel.R.id.view_tree_view_model_store_owner) as? ViewModelStoreOwner
    }
}
