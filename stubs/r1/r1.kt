// Stand-ins for Compose UI node internals under short names: LayoutNode (tree.TreeNode),
// NodeCoordinator (tree.LayerCoordinator), a measure scope, TraversableNode and its traversal
// actions, requireOwner, the owner's snapshot observer, the layer-commit callback and the
// contained-draw block.
package r1

import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt
import layers.Layer
import platform.PlatformOwner
import tree.LayerCoordinator
import tree.TreeNode

typealias z_2 = TreeNode
typealias x0_2 = LayerCoordinator
typealias m1 = TraversableNode.Companion.TraverseDescendantsAction

/** A measure scope: its density (pixels a dp) and layout direction; A rounds dp to pixels. */
open class k0_2(@JvmField val density: Float, @JvmField val layoutDirection: LayoutDirection) {
    fun A(dp: Float): Int = (dp * density).roundToInt()
}

/** A node that can be traversed by key. */
interface n1_2

object c0_2 {
    @JvmStatic fun a(node: TreeNode): PlatformOwner = node.owner ?: throw IllegalStateException("LayoutNode should be attached to an owner")
}

/** The owner's snapshot observer: reruns a scope's callback when state read in its block changes. */
class f1_2 {
    private val observer = SnapshotStateObserver { it() }.also { it.start() }

    fun <T : Any> a(target: T, onChanged: (T) -> Unit, block: () -> Unit) = observer.observeReads(target, onChanged, block)

    /** Runs the task, rerunning it whenever a state it read changes. */
    fun observe(task: () -> Unit) = a(task, { it() }, task)
}

object i0_2 {
    /** When state read while drawing into a layer changes, the node's layers are invalidated. */
    @JvmField val c: (LayerCoordinator) -> Unit = { it.node.invalidateLayers() }
}

/** Draws the coordinator's draw modifiers onto the canvas, into the layer. */
class d0_2(
    @JvmField val coordinator: LayerCoordinator,
    @JvmField val canvas: androidx.compose.ui.graphics.Canvas,
    @JvmField val layer: Layer?,
    @JvmField val kind: Int,
) : () -> Unit {
    override fun invoke() = coordinator.drawBlock(canvas, layer)
}
