// Stand-ins for Compose UI modifier and alignment names under short names: Modifier (l_2) and its
// element (j), the modifier made by a factory at composition (g_2: factory a), the empty Modifier
// (i_2.a), materializing factory modifiers (m_2.a), and the alignments (c_2 vertical bias,
// b_2 horizontal).
package s0

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

typealias l_2 = Modifier
typealias j = Modifier.Element
typealias c_2 = androidx.compose.ui.BiasAlignment.Vertical
typealias b_2 = androidx.compose.ui.Alignment.Horizontal

class g_2(@JvmField val a: Any) : Modifier.Element

object i_2 {
    @JvmField val a: Modifier = Modifier
}

object m_2 {
    /** Replaces every factory modifier in the chain by what its factory makes with the composer. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun a(composer: Composer, modifier: Modifier): Modifier {
        if (modifier.all { it !is g_2 }) return modifier
        return modifier.foldIn(Modifier as Modifier, app.compose.host.DispatchLambda2(composer, 7) as (Modifier, Modifier.Element) -> Modifier)
    }
}
