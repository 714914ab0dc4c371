// Stand-in for Compose UI's semantics invalidation of a modifier node.
package semantics

import chain.ChainNode

object SemanticsNodes {
    /**
     * This only sets a bit on the node, while Compose invalidates the layout node's semantics and
     * notifies its owner.
     */
    @JvmStatic fun invalidateSemantics(node: ChainNode) { node.pendingInvalidations = node.pendingInvalidations or 1 }
}
