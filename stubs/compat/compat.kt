// Stand-ins for AppCompat's delegate state of an action mode (AppCompatDelegateImpl's fields, which the
// library keeps to itself) and the listener of the action mode view's fade-out, which hides that view
// and ends the fade once it has run.
package compat

import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatCallback
import androidx.appcompat.view.ActionMode
import androidx.core.view.ViewPropertyAnimatorCompat
import androidx.core.view.ViewPropertyAnimatorListenerAdapter

class ActionModeDelegate(@JvmField val window: Window, @JvmField val appCompatCallback: AppCompatCallback) {
    @JvmField var subDecor: ViewGroup? = null
    @JvmField var actionModePopup: PopupWindow? = null
    @JvmField var showActionModePopup: Runnable? = null
    @JvmField var actionModeView: View? = null
    @JvmField var fadeAnim: ViewPropertyAnimatorCompat? = null
    @JvmField var actionMode: ActionMode? = null
    /** Whether a back press should end the action mode. */
    @JvmField var backEndsMode = false

    /**
     * This only records whether an action mode is open, while AppCompatDelegateImpl's method
     * registers or unregisters its back callback with the window's back dispatcher from API 33.
     */
    fun updateBackInvokedCallbackState() { backEndsMode = actionMode != null }
}

class TaggedAnimationListener(@JvmField val holder: app.core.TaggedHolder, @JvmField val kind: Int) : ViewPropertyAnimatorListenerAdapter() {
    override fun onAnimationEnd(view: View) {
        val delegate = holder.extra as ActionModeDelegate
        delegate.actionModeView?.visibility = View.GONE
        delegate.actionModePopup?.dismiss()
        delegate.fadeAnim?.setListener(null)
        delegate.fadeAnim = null
        app.core.InsetsRequests.requestInsets(delegate.subDecor)
    }
}
