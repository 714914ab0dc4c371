// Stand-ins for Compose UI's layout internals under the names TaggedHolder uses: the comparator of
// its depth-sorted node sets, the lazily made depth map, position-aware chain elements, and a
// measure scope.
package layout

import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt

/** Orders nodes by depth in the tree, then by identity, so distinct nodes never compare equal. */
class DepthComparator(@JvmField val kind: Int) : Comparator<tree.TreeNode> {
    override fun compare(a: tree.TreeNode, b: tree.TreeNode): Int {
        val byDepth = a.depth.compareTo(b.depth)
        return if (byDepth != 0) byDepth else System.identityHashCode(a).compareTo(System.identityHashCode(b))
    }
}

/** Makes the map of nodes' original depths on first use. */
object LazyMapInit {
    @JvmField val instance: () -> MutableMap<tree.TreeNode, Int> = { HashMap() }
}

/** A chain element told when its node's position is known. */
interface PositionAwareNode {
    fun onPositioned(coordinates: tree.LayerCoordinator)
}

/** A measure scope: its density (pixels a dp) and layout direction. */
open class MeasureScope(@JvmField val density: Float, @JvmField val layoutDirection: LayoutDirection) {
    fun roundToPx(dp: Float): Int = (dp * density).roundToInt()
}
