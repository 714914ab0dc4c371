// Stand-ins for emoji2's edit-text helpers: a watcher of the text typed (emoji processing itself is
// not rebuilt), and the Editable factory a text view makes its editable text with (the class of the
// layout's change watcher is kept).
package editing

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class InputWatcher(@JvmField val editText: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {}
}

class WatcherEditableFactory : Editable.Factory() {
    companion object {
        @JvmField val lock = Any()
        @JvmField @Volatile var instance: WatcherEditableFactory? = null
        @JvmField var watcherClass: Class<*>? = null
    }
}
