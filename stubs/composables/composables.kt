// Stand-ins for the restarts of composable calls, which compiled code makes with the composer and the
// changed flags: BackHandler, Spacer, an AbstractComposeView's Content, and content that restarts as
// it is (the library's restart lambdas are generated, with no name to call).
package composables

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.AbstractComposeView

object ComposableRestarts {
    private val backHandler: @Composable (() -> Unit) -> Unit = { BackHandler(onBack = it) }
    private val spacer: @Composable (Modifier) -> Unit = { Spacer(it) }
    private val viewContent: @Composable (AbstractComposeView) -> Unit = { it.Content() }

    @JvmStatic fun restartBackHandler(onBack: kotlin.jvm.functions.Function0<*>, composer: Composer, changed: Int) =
        (backHandler as ComposableLambda)(onBack, composer, changed)

    @JvmStatic fun restartSpacer(modifier: Modifier, composer: Composer, changed: Int) =
        (spacer as ComposableLambda)(modifier, composer, changed)

    @JvmStatic fun restartContent(view: AbstractComposeView, composer: Composer, changed: Int) =
        (viewContent as ComposableLambda)(view, composer, changed)
}

class RestartableContent(@JvmField val content: @Composable () -> Unit) {
    @Suppress("UNCHECKED_CAST")
    fun restart(composer: Composer, changed: Int) = (content as (Composer, Int) -> Unit)(composer, changed)
}
