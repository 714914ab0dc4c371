// Stand-ins for Compose UI's modifier internals: Modifier.Node under the name TaggedHolder uses
// (chain.ChainNode), the modifier made by a factory at composition (ComposedModifier, private to the
// library), and materializing such modifiers with a composer.
package modifier

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

typealias ElementNode = chain.ChainNode

class ComposedModifier(@JvmField val factory: Any) : Modifier.Element

object ComposedModifiers {
    /** Replaces every factory modifier in the chain by what its factory makes with the composer. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun materialize(composer: Composer, modifier: Modifier): Modifier {
        if (modifier.all { it !is ComposedModifier }) return modifier
        // No replaceable group is started around this fold, unlike Compose's Composer.materialize.
        return modifier.foldIn(Modifier as Modifier, app.compose.host.DispatchLambda2(composer, 7) as (Modifier, Modifier.Element) -> Modifier)
    }
}
