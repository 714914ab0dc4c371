// Stand-in for the view a text input session talks to the input method through.
package input

import android.view.View

class InputMethodHost(@JvmField val view: View)
