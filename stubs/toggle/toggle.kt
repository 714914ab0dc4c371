// Stand-in for a toggleable control's state (checked, a Compose state) and its draw node.
package toggle

import androidx.compose.runtime.mutableStateOf
import chain.ChainNode

class ToggleState(checked: Boolean) {
    @JvmField val checked = mutableStateOf<Any?>(checked)
}

class ToggleNode : ChainNode()
