// Stand-in for Compose UI's layout tree internals (LayoutNode, its layout delegate and measure
// pass, NodeCoordinator with its draw block, DelegatingNode, TraversableNode) under the readable names
// app/* uses.
package tree

import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import chain.ChainNode
import layers.Layer
import platform.OwnerSnapshotObserver
import platform.PlatformOwner
import vectors.GrowVector

/** A layout node: its children, modifier chain, owner and layout state. */
class TreeNode {
    @JvmField var owner: PlatformOwner? = null
    @JvmField var parent: TreeNode? = null
    @JvmField val chain = NodeChain(this)
    @JvmField val delegate = NodeStateDelegate(this)
    @JvmField val layoutState = LayoutState()
    @JvmField val innerCoordinator = LayerCoordinator(this)
    @JvmField var isDeactivated = false
    @JvmField var needsPositionDispatch = false
    @JvmField var orderingInvalid = false
    @JvmField var layersInvalid = false
    private val childNodes = GrowVector(arrayOfNulls<TreeNode>(16))

    val depth: Int get() = parent?.let { it.depth + 1 } ?: 0

    /**
     * Unlike LayoutNode, this does not check that the child has no parent or owner, does not
     * attach the child, and does not invalidate measurement. The owner is copied only to the
     * child, not to its own children.
     */
    fun addChild(child: TreeNode) {
        childNodes.add(child)
        child.parent = this
        child.owner = owner
    }
    fun children(): GrowVector<TreeNode> = childNodes
    /** Children in drawing order: by place order, as placed in the last pass. */
    fun sortedChildren(): GrowVector<TreeNode> {
        // Children are sorted by place order alone, while Compose orders children by zIndex first
        // and uses place order only to break ties.
        val sorted = GrowVector(arrayOfNulls<TreeNode>(childNodes.size.coerceAtLeast(1)))
        (0 until childNodes.size).map { childNodes.content[it]!! }.sortedBy { it.placeOrder() }.forEach { sorted.add(it) }
        return sorted
    }
    fun isAttached(): Boolean = owner != null
    fun isPlaced(): Boolean = delegate.measurePass.isPlaced
    fun placeOrder(): Int = delegate.measurePass.currentPlaceOrder
    fun invalidateOrdering() { orderingInvalid = true }
    /**
     * This only sets a flag, while Compose invalidates the layers of the node's coordinators.
     */
    fun invalidateLayers() { layersInvalid = true }

    fun requireOwner(): PlatformOwner = owner ?: throw IllegalStateException("LayoutNode should be attached to an owner")
}

/** The modifier chain of a node; head is its first element. */
class NodeChain(@JvmField val node: TreeNode) {
    @JvmField var head: ChainNode = ChainNode().also { it.node = node }
}

/** Where a node's layout stands: stage 5 is idle, with the pending flags clear. */
class LayoutState {
    @JvmField var stage = 5
    @JvmField var measurePending = false
    @JvmField var layoutPending = false
}

/** A node's layout delegate: its measure passes, the placement counter and its layout task. */
class NodeStateDelegate(@JvmField val node: TreeNode) {
    @JvmField val measurePass = MeasurePassDelegate(this)
    @JvmField var lookaheadPass: MeasurePassDelegate? = null
    @JvmField var childCounter = 0
    @JvmField var layoutTask: () -> Unit = {}

    /** The owner's snapshot observer, which reruns an observed task when the state it read changes. */
    fun observer(): OwnerSnapshotObserver = (node.owner ?: throw IllegalStateException("This node does not have an owner.")).snapshotObserver
}

/** One measure pass of a node: its placement bookkeeping. */
class MeasurePassDelegate(@JvmField val stateDelegate: NodeStateDelegate) {
    @JvmField var layoutPending = false
    @JvmField var previousPlaceOrder = Int.MAX_VALUE
    @JvmField var currentPlaceOrder = Int.MAX_VALUE
    @JvmField var isPlaced = false
    @JvmField var usageState = 0
    @JvmField val alignmentState = AlignmentState()

    fun innerNode(): LayerCoordinator = stateDelegate.node.innerCoordinator

    /** Marks this node and its whole subtree as not placed. */
    fun markNotPlaced() {
        isPlaced = false
        val children = stateDelegate.node.children()
        for (i in 0 until children.size) children.content[i]!!.delegate.measurePass.markNotPlaced()
    }
}

class AlignmentState {
    @JvmField var usedByParent = false
}

/** The result a coordinator laid out with; placeChildren places the node's children. */
fun interface LayoutResult {
    fun placeChildren()
}

/** A node's coordinator: its layout result, its draw block and the shared layer properties. */
class LayerCoordinator(@JvmField val node: TreeNode) {
    @JvmField var measureResult = LayoutResult {}
    /** Draws the node's draw modifiers onto the canvas, into the layer when there is one. */
    @JvmField var drawBlock: (androidx.compose.ui.graphics.Canvas, Layer?) -> Unit = { _, _ -> }
    @JvmField var lastLayerDrawingWasSkipped = false

    fun layoutTarget(): LayoutResult = measureResult

    companion object {
        @JvmField val sharedProperties = LayerProperties()

        /** When state read while drawing into a layer changes, the node's layers are invalidated. */
        @JvmField val onCommitAffectingLayer: (LayerCoordinator) -> Unit = { it.node.invalidateLayers() }
    }
}

/** Draws the coordinator's draw modifiers onto the canvas, into the layer. */
class DrawBlock(
    @JvmField val coordinator: LayerCoordinator,
    @JvmField val canvas: androidx.compose.ui.graphics.Canvas,
    @JvmField val layer: Layer?,
) : () -> Unit {
    override fun invoke() = coordinator.drawBlock(canvas, layer)
}

/** A node that can be traversed by key. */
interface TraversableNode

/** The graphics-layer properties a block fills in; the outline is built from them. */
class LayerProperties {
    @JvmField var shape: Shape = RectangleShape
    var size: Size = Size.Unspecified
    @JvmField var layoutDirection: LayoutDirection = LayoutDirection.Ltr
    @JvmField var density: Density = Density(1f)
    @JvmField var outline: Outline? = null
}

/** A chain element that delegates to other elements, linked from firstDelegate through child. */
open class DelegatingNode : ChainNode() {
    @JvmField var firstDelegate: ChainNode? = null
}
