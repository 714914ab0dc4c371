/*
 * Adapts a BackCallback to a Compose DisposableEffect result, so leaving the effect unregisters
 * the callback by calling remove().
 */
package app.compose.host

import androidx.compose.runtime.DisposableEffectResult
import back.BackCallback

/** The disposal handle of a registered back callback: disposing removes the callback. */
class BackCallbackDisposable(@JvmField val callback: BackCallback) : DisposableEffectResult {
    override fun dispose() = callback.remove()
}
