// Stand-in for Compose UI's node helpers (DelegatableNode: invalidateMeasurement,
// addLayoutNodeChildren, pop, requireOwner) over chain.ChainNode and tree.TreeNode.
package nodes

import chain.ChainNode
import vectors.ObjectVector

object NodeUtils {
    @JvmStatic fun invalidateMeasurement(node: ChainNode) { node.pendingInvalidations = node.pendingInvalidations or 2 }

    /** Pushes the chain heads of the node's child layout nodes, last child first popped. */
    @JvmStatic fun addChildrenTo(stack: ObjectVector, node: ChainNode) {
        val children = node.node?.children() ?: return
        for (i in 0 until children.size) stack.add(children.content[i]!!.chain.head)
    }

    @JvmStatic fun popOrNull(vector: ObjectVector?): ChainNode? =
        if (vector == null || !vector.isNotEmpty()) null else vector.removeAt(vector.size - 1)

    @JvmStatic fun requireOwner(node: ChainNode): Any =
        node.node?.owner ?: throw IllegalStateException("This node does not have an owner.")
}
