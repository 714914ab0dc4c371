// Stand-in for Compose UI's DragAndDropNode.contains: whether a packed offset lies in the node.
package j3

object a_2 {
    @JvmStatic fun e(node: v0.d_2, position: Long): Boolean {
        val x = Float.fromBits((position ushr 32).toInt())
        val y = Float.fromBits(position.toInt())
        return x >= node.left && x < node.right && y >= node.top && y < node.bottom
    }
}
