// Stand-in for Compose's GraphicsContext: hands out graphics layers and takes them back.
package graphics

import layers.Layer

interface LayerProvider {
    fun obtain(): Layer
    fun release(layer: Layer)
}
