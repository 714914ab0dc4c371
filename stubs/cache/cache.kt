// Stand-in for Compose UI's cache-draw modifier node, which keeps its pool of graphics layers.
package cache

import chain.ChainNode

class CacheDrawNode : ChainNode() {
    @JvmField var layerPool: layers.LayerPool? = null
}
