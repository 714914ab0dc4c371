// Stand-in for a short name under package c5: a_2.I is Compose UI's requireOwner of a node.
package c5


object a_2 {
    @JvmStatic fun I(node: chain.ChainNode): Any = nodes.NodeUtils.requireOwner(node)
}
