// Stand-ins for Compose foundation's text link internals under short names: the annotator of a
// text (j: a adds a style to a range), a link's interaction state (h_2: a holds the bits focused
// 1, hovered 2, pressed 4), and the restart of the link composables (n_2).
package z

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.AnnotatedString

class j(@JvmField val a: AnnotatedString.Builder)

class h_2(@JvmField val a: MutableIntState)

class n_2(@JvmField val content: @Composable () -> Unit) {
    @Suppress("UNCHECKED_CAST")
    fun a(composer: Composer, changed: Int) = (content as (Composer, Int) -> Unit)(composer, changed)
}
