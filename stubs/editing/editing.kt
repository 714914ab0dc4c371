// Emoji2's edit-text helpers, handed on to emoji2 (on the class path): a watcher that passes the
// changed range of the text typed to EmojiCompat once it is configured and loaded, and the Editable
// factory a text view makes its editable text with (emoji2's SpannableBuilder, keeping the layout's
// change watcher, when its class was found).
package editing

import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.widget.EditText
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.SpannableBuilder

class InputWatcher(@JvmField val editText: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (editText.isInEditMode || before > count || s !is Spannable || !EmojiCompat.isConfigured()) return
        val emojiCompat = EmojiCompat.get()
        // While EmojiCompat is still loading, nothing happens here, while emoji2's
        // EmojiTextWatcher registers an init callback so that the text is processed once loading
        // ends.
        if (emojiCompat.loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) emojiCompat.process(s, start, start + count)
    }
    override fun afterTextChanged(s: Editable?) {}
}

class WatcherEditableFactory : Editable.Factory() {
    override fun newEditable(source: CharSequence): Editable =
        watcherClass?.let { SpannableBuilder.create(it, source) } ?: super.newEditable(source)

    companion object {
        @JvmField val lock = Any()
        @JvmField @Volatile var instance: WatcherEditableFactory? = null
        @JvmField var watcherClass: Class<*>? = null
    }
}
