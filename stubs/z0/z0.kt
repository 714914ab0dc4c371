// Stand-ins for Compose's graphics Canvas (q_2) and its native Android canvas (e_2.a).
package z0

import androidx.compose.ui.graphics.nativeCanvas

typealias q_2 = androidx.compose.ui.graphics.Canvas

object e_2 {
    @JvmStatic fun a(canvas: q_2): android.graphics.Canvas = canvas.nativeCanvas
}
