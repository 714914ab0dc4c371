/*
 * Two static helpers for Java callers: one keeps one ViewPropertyAnimatorCompat for each view in a
 * weak-keyed map, and the other asks a view group to have its window insets applied again.
 */
package app.core

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorCompat
import java.util.WeakHashMap

/** Hands out one property animator a view, kept in [registry] while the view lives. */
object ViewSupport {
    @JvmField
    val registry = WeakHashMap<View, ViewPropertyAnimatorCompat>()

    @JvmStatic
    fun animate(view: View?): ViewPropertyAnimatorCompat = registry.getOrPut(view!!) { ViewCompat.animate(view) }
}

/** Asks the view to have window insets applied again. */
object InsetsRequests {
    @JvmStatic
    fun requestInsets(view: ViewGroup?) {
        if (view != null) ViewCompat.requestApplyInsets(view)
    }
}
