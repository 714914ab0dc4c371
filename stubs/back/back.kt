// Stand-in for Compose activity's BackHandler callback: an OnBackPressedCallback that runs its handler,
// with the listener told when its enabled flag changes (the library keeps that listener internal).
package back

import androidx.activity.OnBackPressedCallback

open class BackCallback(enabled: Boolean, @JvmField var onBack: () -> Unit) : OnBackPressedCallback(enabled) {
    /**
     * Setting isEnabled never calls this field, unlike the library's own callback.
     */
    @JvmField var enabledChangedCallback: Function0<*>? = null

    override fun handleOnBackPressed() = onBack()
}
