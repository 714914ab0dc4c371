/*
 * Declares two chain nodes that each carry an optional substitution value, and extends LayerPool
 * with a graphics-context property kept in its extra slot and a reset shortcut.
 */
package app.lambda

import chain.ChainNode
import graphics.LayerProvider
import layers.LayerPool

/** A text node whose shown text may be a substitution of its own. */
class TextNode : ChainNode() {
    @JvmField var substitution: Any? = null
}

/** An annotated-text node whose shown text may be a substitution of its own. */
class RichTextNode : ChainNode() {
    @JvmField var substitution: Any? = null
}

/** A layer pool's graphics context is the provider its TaggedHolder keeps in extra. */
var LayerPool.graphicsContext: LayerProvider?
    get() = extra as LayerProvider?
    set(value) { extra = value }

/** Releases every layer the pool handed out. */
fun LayerPool.reset() = releaseAll()
