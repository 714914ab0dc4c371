// Stand-ins for Compose foundation layout nodes under short names: offset (b0_2: x n, y o, rtl
// aware p), padding (c0_2: start n, top o, rtl aware r), padding values (d0_2: c = left padding
// for a direction, b = top) and the node holding them (f0_2), and the Spacer composable (n_2.a).
package w

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection

class b0_2(@JvmField val n: Float, @JvmField val o: Float, @JvmField val p: Boolean)

class c0_2(@JvmField val n: Float, @JvmField val o: Float, @JvmField val r: Boolean)

class d0_2(
    @JvmField val start: Float,
    @JvmField val top: Float,
    @JvmField val end: Float,
    @JvmField val bottom: Float,
) {
    fun c(layoutDirection: LayoutDirection): Float = if (layoutDirection == LayoutDirection.Ltr) start else end
    fun b(): Float = top
}

class f0_2(@JvmField val n: d0_2)

object n_2 {
    private val spacer: @Composable (Modifier) -> Unit = { Spacer(it) }

    @JvmStatic fun a(modifier: Modifier, composer: Composer, changed: Int) =
        (spacer as ComposableLambda)(modifier, composer, changed)
}
