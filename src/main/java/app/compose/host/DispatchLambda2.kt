package app.compose.host

import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

import app.lambda.SwitchFunction0

import composables.ComposableRestarts
import composables.RestartableContent

import hashing.MutableScatterSet

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.channels.SendChannel

import layers.Layer

import modifier.ComposedModifier
import modifier.ComposedModifiers

import observation.StateObjectImpl
import observation.StateObserver

import platform.OwnerSnapshotObserver

import runtime.CompositionRunner
import runtime.RunnerState
import runtime.ScatterSetWrapper
import runtime.composeRuntimeError
import runtime.updateChangedFlags

import tree.DrawBlock
import tree.LayerCoordinator

/**
 * Kind selects the branch and the type expected for captured; the changed flags are not stored.
 */
class DispatchLambda2(
    @JvmField val captured: Any?,
    changed: Int,
    @JvmField val kind: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Passes 0 for the changed flags.
     */
    constructor(captured: Any?, kind: Int) : this(captured, 0, kind)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? { return when (kind) {
        0 -> {
            ComposableRestarts.restartBackHandler(captured as Function0<*>, p1 as Composer, 7)
            Unit
        }
        1 -> { // records qualifying changed objects and resumes a waiting continuation
            val changed = p1 as Set<*>
            val manager = captured as CompositionRunner
            var cont: CancellableContinuation<Unit>? = null
            // The scan and takeAwaiterLocked() run under manager.stateLock. The continuation is
            // resumed only after the lock is released, so resumed code never runs while holding it.
            synchronized(manager.stateLock) {
                // Below Idle, the change set is dropped and nothing is resumed.
                if (manager.state.value >= RunnerState.Idle) {
                    val invalidated: MutableScatterSet = manager.snapshotInvalidations
                    if (changed is ScatterSetWrapper) {
                        val backing: MutableScatterSet = changed.set
                        val elements = backing.elements
                        val groups = backing.metadata
                        // Slots are read in groups of eight, one long per group; with fewer than
                        // two longs there is nothing to scan.
                        val end = groups.size - 2
                        if (end >= 0) {
                            var i = 0
                            while (true) {
                                var bits = groups[i]
                                // A group is skipped only when every byte has its high bit set and
                                // its lowest bit clear.
                                if (((bits.inv() shl 7) and bits and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                    // Gives 8 for groups before end and 7 at end, after which the
                                    // loop stops.
                                    val stop = 8 - ((i - end).inv() ushr 31)
                                    repeat(stop) { k ->
                                        if ((bits and 0xff).toInt() < 128) {
                                            val element = elements[(i shl 3) + k]
                                            // Elements that are not state objects are always
                                            // recorded; state objects only when read in composition.
                                            if (element !is StateObjectImpl || element.isReadIn(1)) {
                                                invalidated.add(element)
                                            }
                                        }
                                        bits = bits shr 8
                                    }
                                    if (stop != 8) break
                                }
                                if (i == end) break
                                i++
                            }
                        }
                    } else {
                        for (element in changed) {
                            if (element !is StateObjectImpl || element.isReadIn(1)) {
                                invalidated.add(element)
                            }
                        }
                    }
                    cont = manager.takeAwaiterLocked()
                }
            }
            if (cont != null) {
                cont!!.resumeWith(Result.success(Unit))
            }
            Unit
        }
        2 -> { // forwards the change set when one of its objects qualifies
            val changed = p1 as Set<*>
            if (changed is ScatterSetWrapper) {
                val backing: MutableScatterSet = changed.set
                val elements = backing.elements
                val groups = backing.metadata
                val end = groups.size - 2
                if (end >= 0) {
                    var i = 0
                    while (true) {
                        var bits = groups[i]
                        if (((bits.inv() shl 7) and bits and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                            val stop = 8 - ((i - end).inv() ushr 31)
                            repeat(stop) { k ->
                                if ((bits and 0xff).toInt() < 128) {
                                    val element = elements[(i shl 3) + k]
                                    // The first qualifying element forwards the whole set once and
                                    // ends the scan.
                                    if (element !is StateObjectImpl || element.isReadIn(4)) {
                                        (captured as SendChannel<Any?>).trySend(changed)
                                        return Unit
                                    }
                                }
                                bits = bits shr 8
                            }
                            if (stop != 8) break
                        }
                        if (i == end) break
                        i++
                    }
                }
                return Unit
            }
            // Other sets follow the same rule, using isReadIn(4).
            if (!changed.any { it !is StateObjectImpl || it.isReadIn(4) }) return Unit
            (captured as SendChannel<Any?>).trySend(changed)
            Unit
        }
        3 -> {
            ComposableRestarts.restartContent(captured as AbstractComposeView, p1 as Composer, updateChangedFlags(1))
            Unit
        }
        4 -> { // appends the change set to the pending notifications
            val values = p1 as Set<*>
            // The new set is merged into pending with compare-and-set, which accepts a null, Set
            // or List; any other value goes to the unexpected-notification path.
            do {
                val observer = captured as StateObserver
                val pending = observer.pendingChanges
                val top = pending.get()
                val updated = if (top == null) values
                    else if (top is Set<*>) listOf(top, values)
                    else if (top is List<*>) top + listOf(values)
                    else composeRuntimeError("Unexpected notification")
                // On a lost race, the loop merges again from the newer value so concurrent appends
                // are kept.
                if (!pending.compareAndSet(top, updated)) continue
                // Dispatch is scheduled only when drainChanges reports it is needed.
                if (StateObserver.drainChanges(observer)) {
                    val sendNotifications = SwitchFunction0(observer, 17)
                    observer.onChangedExecutor.invoke(sendNotifications)
                }
                break
            } while (true)
            Unit
        }
        5 -> { // draws through the snapshot observer when attached, else marks it pending
            val canvas = p1 as Canvas
            val layer = p2 as Layer
            val coordinator = captured as LayerCoordinator
            // lastLayerDrawingWasSkipped records a draw skipped while the node is not placed and
            // is cleared once drawn.
            if (coordinator.node.isPlaced()) {
                val snapshotObserver: OwnerSnapshotObserver = coordinator.node.requireOwner().snapshotObserver
                snapshotObserver.observeReads(coordinator, LayerCoordinator.onCommitAffectingLayer, DrawBlock(coordinator, canvas, layer))
                coordinator.lastLayerDrawingWasSkipped = false
            } else {
                coordinator.lastLayerDrawingWasSkipped = true
            }
            Unit
        }
        6 -> {
            (captured as RestartableContent).restart(p1 as Composer, updateChangedFlags(1))
            Unit
        }
        7 -> { // folds elements, materializing the factory-based ones
            val acc = p1 as Modifier
            var element: Modifier = p2 as Modifier.Element
            // Factory elements are replaced by the factory's result, invoked with the composer;
            // other elements are folded unchanged.
            if (element is ComposedModifier) {
                val factory = element.factory
                val composer = captured as Composer
                element = ComposedModifiers.materialize(composer, (factory as Function3<Any?, Any?, Any?, Any?>).invoke(Modifier, composer, 0) as Modifier)
            }
            acc.then(element)
        }
        8 -> { // skips when nothing changed, otherwise runs the captured content
            val composer = p1 as Composer
            // Content is skipped only when the low two bits of p2 equal 2 and the composer is
            // skipping.
            if (((p2 as Number).toInt() and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                ComposableRestarts.restartContent(captured as AbstractComposeView, composer, 0)
            }
            Unit
        }
        9 -> {
            ComposableRestarts.restartContent(captured as ComposeView, p1 as Composer, updateChangedFlags(1))
            Unit
        }
        10 -> {
            ComposableRestarts.restartSpacer(captured as Modifier, p1 as Composer, updateChangedFlags(1))
            Unit
        }
        11 -> { // offset along the second axis from the captured bias
            val height = (p1 as IntSize).height
            // With height 100, a bias of -1 gives 0, 0 gives 50, and 1 gives 100.
            val scale = (captured as BiasAlignment.Vertical).bias + 1
            IntOffset(0, Math.round(scale * (0.5f * height)))
        }
        12 -> { // offset along the first axis from the captured alignment
            // Only the width is passed to the alignment, with p2's layout direction.
            val x = (captured as Alignment.Horizontal).align(0, (p1 as IntSize).width, p2 as LayoutDirection)
            IntOffset(x, 0)
        }
        else -> {
            (captured as RestartableContent).restart(p1 as Composer, updateChangedFlags(1))
            Unit
        }
    }
    }
}
