package app.compose.host

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.channels.SendChannel

/** BackHandler's callback. */
typealias d_2 = back.BackCallback

/** The disposal handle of a registered back callback: disposing removes the callback. */
class a_2(@JvmField val callback: d_2, @JvmField val kind: Int) : DisposableEffectResult {
    override fun dispose() = callback.remove()
}

// The short member names the host files call on library classes.
fun OnBackPressedDispatcher.a(owner: LifecycleOwner, callback: OnBackPressedCallback) = addCallback(owner, callback)
fun DrawScope.s(): DrawContext = drawContext
fun DrawContext.h(): androidx.compose.ui.graphics.Canvas = canvas
fun <T> MutableState<T>.setValue(value: T) { this.value = value }
fun MutableIntState.g(): Int = intValue
val AnnotatedString.Range<*>.a: Any? get() = item
val AnnotatedString.Range<*>.b: Int get() = start
val AnnotatedString.Range<*>.c: Int get() = end
fun LinkAnnotation.a(): TextLinkStyles? = styles
val TextLinkStyles.a: SpanStyle? get() = style
val TextLinkStyles.b: SpanStyle? get() = focusedStyle
val TextLinkStyles.c: SpanStyle? get() = hoveredStyle
val TextLinkStyles.d: SpanStyle? get() = pressedStyle
fun SpanStyle.c(other: SpanStyle?): SpanStyle = merge(other)
fun AnnotatedString.Builder.a(style: SpanStyle, start: Int, end: Int) = addStyle(style, start, end)
fun Composer.C(): Boolean = skipping
fun Composer.P() = skipToGroupEnd()
fun SendChannel<Any?>.k(element: Any?) = trySend(element)
fun Modifier.c(other: Modifier): Modifier = then(other)
val BiasAlignment.Vertical.a: Float get() = bias
fun Alignment.Horizontal.a(space: Int, layoutDirection: LayoutDirection): Int = align(0, space, layoutDirection)

private val viewContent: @Composable (AbstractComposeView) -> Unit = { it.Content() }

/** Runs the view's Content with the given composer (its restart). */
fun AbstractComposeView.a(composer: Composer, changed: Int) =
    (viewContent as ComposableLambda)(this, composer, changed)
