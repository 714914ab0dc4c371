// Stand-in for Compose UI's Modifier.Node under the name TaggedHolder uses: chain.ChainNode.
package modifier

typealias ElementNode = chain.ChainNode
