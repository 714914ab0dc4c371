// Stand-in for Compose UI's Modifier.Node: one element of a layout node's modifier chain, with
// its kind bits. modifier.ElementNode points at it.
package chain

import tree.LayerCoordinator
import tree.TreeNode

open class ChainNode {
    @JvmField var kindSet = 0
    @JvmField var aggregateChildKindSet = 0
    @JvmField var child: ChainNode? = null
    @JvmField var node: TreeNode? = null
    @JvmField var coordinator: LayerCoordinator? = null
    /** Bits of the invalidations asked for: 1 semantics, 2 measurement, 4 draw. */
    @JvmField var pendingInvalidations = 0

    /**
     * Derived from the tree node here; Compose's Modifier.Node keeps its own attach flag.
     */
    val isAttached: Boolean get() = node?.isAttached() == true

    /** The node this one acts for: itself, or the delegating node a delegate belongs to. */
    @JvmField var baseNode: ChainNode = this

    // modifier.ElementNode names
    val kindMask: Int get() = kindSet
    val aggregateMask: Int get() = aggregateChildKindSet
}
