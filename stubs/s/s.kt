// Stand-ins for Compose animation internals under short names: an animation's scope (i_2: value
// d, running flag h, cancel callback c), its state (k_2: value b), an animatable with bounds (c_2:
// state c; a clamps to the bounds), updating a state from a scope (d_2.k), and the restart of an
// infinite transition's content (f0_2).
package s

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class i_2(value: Any?, @JvmField val c: Function0<*>) {
    @JvmField val d: MutableState<Any?> = mutableStateOf(value)
    @JvmField val h: MutableState<Boolean> = mutableStateOf(true)
}

class k_2(value: Any?) {
    @JvmField val b: MutableState<Any?> = mutableStateOf(value)
}

class c_2(@JvmField val c: k_2, @JvmField val lowerBound: Float, @JvmField val upperBound: Float) {
    companion object {
        @JvmStatic fun a(animatable: c_2, value: Any?): Any? = (value as Float).coerceIn(animatable.lowerBound, animatable.upperBound)
    }
}

object d_2 {
    @JvmStatic fun k(scope: i_2, state: k_2) { state.b.value = scope.d.value }
}

class f0_2(@JvmField val content: @Composable () -> Unit) {
    @Suppress("UNCHECKED_CAST")
    fun a(composer: Composer, changed: Int) = (content as (Composer, Int) -> Unit)(composer, changed)
}
