// Stand-ins for Compose animation internals: an animation's scope (its value, running flag and cancel
// callback), an animation's state, an animatable with bounds (clampToBounds), and updating a state from
// a scope. The library keeps these members internal.
package animation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class AnimationScope(value: Any?, @JvmField val onCancel: Function0<*>) {
    @JvmField val value: MutableState<Any?> = mutableStateOf(value)
    @JvmField val isRunning: MutableState<Boolean> = mutableStateOf(true)
}

class AnimationState(value: Any?) {
    @JvmField val value: MutableState<Any?> = mutableStateOf(value)
}

class Animatable(@JvmField val internalState: AnimationState, @JvmField val lowerBound: Float, @JvmField val upperBound: Float) {
    companion object {
        /**
         * Only Float values work here; Compose clamps each dimension of any type through its
         * vector converter.
         */
        @JvmStatic fun clampToBounds(animatable: Animatable, value: Any?): Any? = (value as Float).coerceIn(animatable.lowerBound, animatable.upperBound)
    }
}

fun updateState(scope: AnimationScope, state: AnimationState) { state.value.value = scope.value.value }
