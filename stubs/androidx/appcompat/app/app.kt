// Stand-in for AppCompat's delegate state of an action mode (AppCompatDelegateImpl's fields under
// short names): sub-decor E, popup w, window l, popup-show runnable x, action mode view v, its fade
// C, the callback n, the current mode u; I updates whether back ends the mode.
package androidx.appcompat.app

import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.PopupWindow
import androidx.appcompat.view.ActionMode

class a_2(@JvmField val l: Window, @JvmField val n: AppCompatCallback) {
    @JvmField var E: ViewGroup? = null
    @JvmField var w: PopupWindow? = null
    @JvmField var x: Runnable? = null
    @JvmField var v: View? = null
    @JvmField var C: app.core.ViewAnimator? = null
    @JvmField var u: ActionMode? = null
    /** Whether a back press should end the action mode. */
    @JvmField var backEndsMode = false

    fun I() { backEndsMode = u != null }
}
