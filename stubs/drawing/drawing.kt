// Stand-in for Compose UI's draw invalidation of a modifier node and its packing of two ints in
// one long.
package drawing

import chain.ChainNode

object DrawNodes {
    @JvmStatic fun invalidateDraw(node: ChainNode) { node.pendingInvalidations = node.pendingInvalidations or 4 }

    @JvmStatic fun pack(first: Int, second: Int): Long = (first.toLong() shl 32) or (second.toLong() and 0xFFFFFFFFL)
}
