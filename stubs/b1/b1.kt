// Stand-in for Compose's DrawScope under its short name (s() = drawContext, its h() = canvas).
package b1

typealias d_2 = androidx.compose.ui.graphics.drawscope.DrawScope
