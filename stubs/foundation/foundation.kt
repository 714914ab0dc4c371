// Stand-ins for Compose foundation internals: the offset and padding layout nodes (sizes in dp),
// padding values and the node holding them, the annotator of a text, and a link's interaction state
// (its bits: focused 1, hovered 2, pressed 4).
package foundation

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.LayoutDirection

class OffsetNode(@JvmField val x: Float, @JvmField val y: Float, @JvmField val rtlAware: Boolean)

class PaddingNode(@JvmField val start: Float, @JvmField val top: Float, @JvmField val rtlAware: Boolean)

class PaddingValuesImpl(
    @JvmField val start: Float,
    @JvmField val top: Float,
    @JvmField val end: Float,
    @JvmField val bottom: Float,
) {
    fun calculateLeftPadding(layoutDirection: LayoutDirection): Float = if (layoutDirection == LayoutDirection.Ltr) start else end
    fun calculateTopPadding(): Float = top
}

class PaddingValuesModifier(@JvmField val paddingValues: PaddingValuesImpl)

class TextAnnotatorScope(@JvmField val styledText: AnnotatedString.Builder)

class LinkInteractionState(@JvmField val interactionState: MutableIntState)
