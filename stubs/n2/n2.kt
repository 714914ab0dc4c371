// Stand-in for Compose UI's AndroidViewHolder: the view group holding an Android view in a
// composition; u is true while it is being drawn.
package n2

import android.content.Context
import android.view.View
import android.view.ViewGroup

open class o_2(context: Context, @JvmField val view: View) : ViewGroup(context) {
    @JvmField var u = false

    init { addView(view) }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = view.layout(0, 0, r - l, b - t)
}
