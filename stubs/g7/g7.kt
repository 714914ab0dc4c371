// Stand-ins under short names: a.restarts a BackHandler with the given handler; c packs two ints
// as an IntOffset.
package g7

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda

object f_2 {
    private val backHandler: @Composable (() -> Unit) -> Unit = { BackHandler(onBack = it) }

    @JvmStatic fun a(onBack: kotlin.jvm.functions.Function0<*>, composer: Composer, changed: Int) =
        (backHandler as ComposableLambda)(onBack, composer, changed)

    @JvmStatic fun c(x: Int, y: Int): Long = (x.toLong() shl 32) or (y.toLong() and 0xFFFFFFFFL)
}
