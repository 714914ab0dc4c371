// Stand-ins for Compose unit boxes under short names: IntSize (i_2) and IntOffset (g_2), each a
// packed long a (first value in the high 32 bits), and LayoutDirection (j).
package k2

typealias j = androidx.compose.ui.unit.LayoutDirection

class i_2(@JvmField val a: Long)

class g_2(@JvmField val a: Long)
