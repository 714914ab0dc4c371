// Stand-ins for Compose UI's focus target node, its properties, focus requests and the focus owner
// (its root focus node).
package focus

import chain.ChainNode

enum class FocusOrigin { DEFAULT }

class FocusProperties(@JvmField var canFocus: Boolean)

open class FocusTarget(canFocus: Boolean = true) : ChainNode() {
    @JvmField val properties = FocusProperties(canFocus)
    @JvmField var isFocused = false

    init { kindSet = 0x400; aggregateChildKindSet = 0x400 }

    fun focusProperties(): FocusProperties = properties
}

object FocusRequests {
    /** Null when the target is not attached, so no request can be made; else the request's answer. */
    @JvmStatic fun requestFocusOrNull(target: FocusTarget, direction: Int): Boolean? =
        if (!target.isAttached) null else performRequest(target, direction, FocusOrigin.DEFAULT)

    /** Focuses the target when it can take focus. */
    @JvmStatic fun performRequest(target: FocusTarget, direction: Int, origin: FocusOrigin): Boolean {
        if (!target.focusProperties().canFocus) return false
        // This only sets this node's flag, while Compose's focus request also takes focus away
        // from the node that held it and updates the focus states of its ancestors.
        target.isFocused = true
        return true
    }
}

class FocusOwner(@JvmField val rootFocusNode: FocusTarget)
