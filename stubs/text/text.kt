// Stand-ins for emoji processing in text (a span callback, a glyph's info, the spannable being
// marked and the span put on it), a holder of a context, and the failure task of a result callback.
package text

import android.content.Context
import android.text.Spannable

interface SpanCallback {
    fun getTarget(): Any?
    fun markSpan(text: CharSequence, start: Int, end: Int, glyph: GlyphInfo): Boolean
}

/** A glyph found in text; flags bit 4 means it is not to be marked. */
class GlyphInfo(@JvmField val flags: Int)

class SpannableText(@JvmField val text: Spannable) {
    fun setSpan(what: Any, start: Int, end: Int, flags: Int) = text.setSpan(what, start, end, flags)
}

class GlyphSpan(@JvmField val glyph: GlyphInfo)

class ContextHolder(@JvmField val context: Context)

/** Tells the callback that the call failed with code. */
class FailureTask(@JvmField val callback: callbacks.ResultCallback, @JvmField val code: Int) : Runnable {
    override fun run() = callback.onFailure(code)
}
