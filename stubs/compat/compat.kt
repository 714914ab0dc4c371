// Stand-ins for AppCompat's callback told of action modes (AppCompatCallback) and the listener of
// the action mode view's fade-out, which hides that view and ends the fade once it has run.
package compat

import android.view.View
import androidx.core.view.ViewPropertyAnimatorListenerAdapter

typealias ActionModeHost = androidx.appcompat.app.AppCompatCallback

class TaggedAnimationListener(@JvmField val holder: app.core.TaggedHolder, @JvmField val kind: Int) : ViewPropertyAnimatorListenerAdapter() {
    override fun onAnimationEnd(view: View) {
        val delegate = holder.extra as androidx.appcompat.app.a_2
        delegate.v?.visibility = View.GONE
        delegate.w?.dismiss()
        delegate.C?.setListener(null)
        delegate.C = null
        app.core.InsetsRequests.requestInsets(delegate.E)
    }
}
