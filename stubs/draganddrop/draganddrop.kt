// Stand-ins for Compose UI's drag-and-drop internals: a traversable node with bounds in the root, and
// the owner's drag-and-drop manager, which holds the nodes interested in the current drag.
package draganddrop

import androidx.compose.ui.geometry.Offset
import chain.ChainNode
import tree.TraversableNode

class DragAndDropNode(
    @JvmField val left: Float,
    @JvmField val top: Float,
    @JvmField val right: Float,
    @JvmField val bottom: Float,
) : ChainNode(), TraversableNode {
    /** Whether the position lies in the node. */
    fun contains(position: Offset): Boolean =
        position.x >= left && position.x < right && position.y >= top && position.y < bottom
}

class DragAndDropManager {
    @JvmField
    val interestedNodes = HashSet<Any?>()
}
