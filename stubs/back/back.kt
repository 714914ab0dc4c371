// Stand-in for Compose activity's BackHandler callback: an OnBackPressedCallback (androidx.activity.r_2)
// that runs its handler. app.compose.host.d_2 points at it.
package back

open class BackCallback(enabled: Boolean, @JvmField var onBack: () -> Unit) : androidx.activity.r_2(enabled) {
    override fun handleOnBackPressed() = onBack()
}
