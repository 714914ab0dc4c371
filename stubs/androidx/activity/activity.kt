// Stand-ins for androidx.activity classes under short names: ComponentActivity, the back-press
// dispatcher, and OnBackPressedCallback with a (its enabled flag) and c (a listener told when it
// changes).
package androidx.activity

typealias o_2 = ComponentActivity
typealias b0_2 = OnBackPressedDispatcher

abstract class r_2(enabled: Boolean) : OnBackPressedCallback(enabled) {
    @JvmField var c: Function0<*>? = null

    var a: Boolean
        get() = isEnabled
        set(value) { isEnabled = value }
}
