// Stand-in for Compose's GraphicsLayer under its short name.
package c1

typealias b_2 = layers.Layer
