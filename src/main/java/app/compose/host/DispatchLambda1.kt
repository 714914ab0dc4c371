package app.compose.host

import android.graphics.Canvas

import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.node.TraversableNode.Companion.TraverseDescendantsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.lifecycle.LifecycleOwner

import animation.Animatable
import animation.AnimationScope
import animation.AnimationState
import animation.updateState

import back.BackCallback

import draganddrop.DragAndDropManager
import draganddrop.DragAndDropNode

import focus.FocusOwner
import focus.FocusTarget

import foundation.LinkInteractionState
import foundation.OffsetNode
import foundation.PaddingNode
import foundation.PaddingValuesImpl
import foundation.PaddingValuesModifier
import foundation.TextAnnotatorScope

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

import layout.MeasureScope

import nodes.NodeUtils

import placement.Placeable
import placement.PlacementScope

import platform.AndroidViewHolder
import platform.PlatformOwner

import tree.TraversableNode
import tree.TreeNode

/**
 * Kind selects the branch, and the types of first, second and third depend on it; a mismatched
 * capture fails with a ClassCastException at the cast.
 */
class DispatchLambda1(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : Function1<Any?, Any?> {

    /**
     * Fixes kind to 7, the focus-search branch, with the start node, focus owner and callback in
     * that order.
     */
    constructor(
        focusTarget: FocusTarget,
        focusOwner: FocusOwner,
        onFound: Function1<*, *>,
    ) : this(focusTarget, focusOwner, onFound, 7)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? { return when (kind) {
        0 -> { // registers the callback and hands back its disposal handle
            val dispatcher = first as OnBackPressedDispatcher
            val lifecycleOwner = second as LifecycleOwner
            val callback = third as BackCallback
            dispatcher.addCallback(lifecycleOwner, callback)
            BackCallbackDisposable(callback)
        }
        1 -> { // draws the held view onto the canvas while it is not gone
            val drawCanvas = (arg as DrawScope).drawContext.canvas
            val node = first as AndroidViewHolder
            // A gone view is neither drawn nor flagged, so isDrawing keeps its prior value.
            if (node.view.visibility == android.view.View.GONE) return Unit
            // isDrawing is true only around the draw and is reset afterwards, including when no
            // owner is found.
            node.isDrawing = true
            val owner = (second as TreeNode).owner
            if (owner != null) {
                val canvas: Canvas = drawCanvas.nativeCanvas
                owner.androidViewsHandler
                (third as AndroidViewHolder).draw(canvas)
            }
            node.isDrawing = false
            Unit
        }
        2 -> { // syncs the target value and marks the change
            val scope = arg as AnimationScope
            val animatable = first as Animatable
            updateState(scope, animatable.internalState)
            val field: MutableState<Any?> = scope.value
            val clamped = Animatable.clampToBounds(animatable, field.value)
            // Nothing is written and third is not flagged unless the clamped value differs from the
            // field value, so an unchanged value fires no state writes and no callback.
            if (clamped != field.value) {
                animatable.internalState.value.value = clamped
                (second as AnimationState).value.value = clamped
                scope.isRunning.value = false
                scope.onCancel.invoke()
                (third as Ref.BooleanRef).element = true
            }
            Unit
        }
        3 -> { // stops at the first node hit by the drag position
            val node = arg as TraversableNode
            val dropNode = node as DragAndDropNode
            val interested = (NodeUtils.requireOwner(second as DragAndDropNode) as PlatformOwner).dragAndDropManager
                .let { it as DragAndDropManager }
                .interestedNodes.contains(dropNode)

            // Nodes outside the manager's set are passed over without testing the drag position.
            if (!interested) return TraverseDescendantsAction.ContinueTraversal
            val drag = (third as DragAndDropEvent).toAndroidDragEvent()
            // The first node containing the point is stored in first.element, and cancelling stops later
            // nodes from overwriting it.
            return if (dropNode.contains(Offset(drag.x, drag.y))) {
                (first as Ref.ObjectRef<Any?>).element = node
                TraverseDescendantsAction.CancelTraversal
            } else TraverseDescendantsAction.ContinueTraversal
        }
        4 -> { // places the child at the scaled offset
            val placementScope = arg as PlacementScope
            val offsetNode = first as OffsetNode
            val density = third as MeasureScope
            val placeable = second as Placeable
            // rtlAware picks placeRelative or place; both get the same offsets, converted to pixels
            // by density.roundToPx.
            if (offsetNode.rtlAware) PlacementScope.placeRelative(placementScope, placeable, density.roundToPx(offsetNode.x), density.roundToPx(offsetNode.y))
            else PlacementScope.place(placementScope, placeable, density.roundToPx(offsetNode.x), density.roundToPx(offsetNode.y))
            Unit
        }
        5 -> { // places the child at the scaled offset
            val placementScope = arg as PlacementScope
            val paddingNode = first as PaddingNode
            val density = third as MeasureScope
            val placeable = second as Placeable
            if (paddingNode.rtlAware) PlacementScope.placeRelative(placementScope, placeable, density.roundToPx(paddingNode.start), density.roundToPx(paddingNode.top))
            else PlacementScope.place(placementScope, placeable, density.roundToPx(paddingNode.start), density.roundToPx(paddingNode.top))
            Unit
        }
        6 -> { // places the child at the offset resolved for the layout direction
            val placementScope = arg as PlacementScope
            val modifier = third as PaddingValuesModifier
            val padding: PaddingValuesImpl = modifier.paddingValues
            val density = second as MeasureScope
            // Only the horizontal offset depends on layoutDirection; the vertical one does not.
            val leftPx = density.roundToPx(padding.calculateLeftPadding(density.layoutDirection))
            val topPx = density.roundToPx(padding.calculateTopPadding())
            PlacementScope.place(placementScope, first as Placeable, leftPx, topPx)
            Unit
        }
        7 -> { // skips the start node, fails at the root, otherwise asks the callback
            val target = arg as FocusTarget
            // The start node never reaches the callback and yields false.
            if (target == first as FocusTarget) {
                return false
            }
            // Reaching the owner's root node is an error rather than a result.
            if (target == (second as FocusOwner).rootFocusNode) {
                throw IllegalStateException("Focus search landed at the root.")
            }
            (third as Function1<FocusTarget, Boolean>)(target)
        }
        else -> { // combines the link styles selected by the interaction bits and applies the result
            val scope = arg as TextAnnotatorScope
            val range = second as AnnotatedString.Range<*>
            val link = range.item as LinkAnnotation
            val style = link.styles?.style
            val interaction = third as LinkInteractionState
            val state: MutableIntState = interaction.interactionState
            // Bits 1, 2 and 4 of the state add the focused, hovered and pressed styles; the link's
            // own style is used whenever present. For example, 5 combines it, focused and pressed.
            val focused = if ((state.intValue and 1) != 0) link.styles?.focusedStyle else null

            // Styles are merged in the order own, focused, hovered, pressed, and null ones are skipped.
            val withFocused = if (style == null) focused else style.merge(focused)
            val hovered = if ((state.intValue and 2) != 0) link.styles?.hoveredStyle else null
            val withHovered = if (withFocused == null) hovered else withFocused.merge(hovered)
            val pressed = if ((state.intValue and 4) != 0) link.styles?.pressedStyle else null
            val merged = if (withHovered == null) pressed else withHovered.merge(pressed)
            // When every selected style is null, nothing is applied.
            if (merged != null) {
                scope.styledText.addStyle(merged, range.start, range.end)
            }
            Unit
        }
    }
    }
}
