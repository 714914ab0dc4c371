// Stand-in for Compose UI's DragAndDropNode: a traversable node with bounds in the root.
package v0

class d_2(
    @JvmField val left: Float,
    @JvmField val top: Float,
    @JvmField val right: Float,
    @JvmField val bottom: Float,
) : chain.ChainNode(), r1.n1_2
