// Stand-ins for Compose's graphics layer and its scoped pool (app.core.TaggedHolder kind 25).
package layers

/** A graphics layer handed out by a graphics.LayerProvider. */
open class Layer

typealias LayerPool = app.core.TaggedHolder
