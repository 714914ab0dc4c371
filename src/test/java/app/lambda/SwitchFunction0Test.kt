/*
 * Drives SwitchFunction0, built from a receiver and an integer kind and invoked with no arguments,
 * through its kinds and checks what each kind does to the receiver it was given. Each case builds
 * a small receiver, invokes the function once or twice, and asserts on the result and on the
 * receiver's fields afterwards. Some cases feed bad input and expect a specific exception. The
 * Robolectric runner supplies the real activity, ViewModel and saved-state machinery that kind 2
 * needs.
 */
package app.lambda

import androidx.activity.ComponentActivity
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.core.TaggedHolder
import focus.FocusTarget
import gestures.FocusableNode
import graphics.LayerProvider
import hashing.HashTableMap
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import layers.Layer
import observation.ObservedScope
import observation.StateObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import platform.PlatformOwner
import runtime.CompositeKey
import runtime.CompositionRunner
import runtime.KeyInfo
import runtime.KeyMap
import runtime.PendingKeys
import runtime.RunnerState
import saveable.SaveableEntry
import textinput.Counter
import textinput.TextInputState
import tree.LayoutResult
import tree.TreeNode

@RunWith(RobolectricTestRunner::class)
class SwitchFunction0Test {
    /**
     * A ViewModel that only exposes the SavedStateHandle it is created with, so the test can look
     * for that same handle inside the holder kind 2 returns.
     */
    class HandleModel(val handle: SavedStateHandle) : ViewModel()

    /**
     * Builds a tree node that already has an owner; cases 19, 26 and 27 start from such a node.
     */
    private fun attached() = TreeNode().also { it.owner = PlatformOwner() }

    @Test
    fun everyKindDoesWhatItsCommentSays() {
        // 0: clears the substitution and invalidates semantics, measurement and draw.
        val text = TextNode().also { it.substitution = "x" }
        assertEquals(true, SwitchFunction0(text, 0)())
        assertEquals(null, text.substitution)
        // The exact count is pinned, not just a non-zero one, so an added or dropped invalidation
        // makes this fail.
        assertEquals(7, text.pendingInvalidations)

        // 2: the activity's own holder of saved-state handles, kept when the activity is recreated.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val handle = ViewModelProvider(controller.get())[HandleModel::class.java].handle
        // The !! makes the test fail if kind 2 gives null for a live activity.
        val holder = SwitchFunction0(controller.get(), 2)()!!
        // recreate() destroys and rebuilds the activity; getting the identical object back shows
        // the holder outlives the old instance instead of being made again.
        assertSame(holder, SwitchFunction0(controller.recreate().get(), 2)())
        // The holder's map is read by reflection through its getHandles getter and must contain
        // the handle the ViewModel received, so both come from one store.
        assertTrue((holder.javaClass.getMethod("getHandles").invoke(holder) as Map<*, *>).containsValue(handle))

        // 6: clamps to 0..1.
        assertEquals(1f, SwitchFunction0({ 1.3 }, 6)())
        // 1.3 comes back as 1 and -0.2 as 0, compared as Float, so kind 6 also narrows the Double
        // the lambda returns.
        assertEquals(0f, SwitchFunction0({ -0.2 }, 6)())

        // 9: the counter moves only while the generation matches it.
        val counter = Counter(3)
        // Both calls use generation 3 with a counter starting at 3: the first call matches and
        // moves the counter to 4, and the second no longer matches, so the counter stays at 4.
        repeat(2) { SwitchFunction0(TextInputState(3, counter), 9)() }
        assertEquals(4, counter.currentValue())

        // 10: key infos grouped by key and object key, duplicates as a list in input order.
        val infos = listOf(KeyInfo(5, null), KeyInfo(5, null), KeyInfo(7, "a"), KeyInfo(5, null))
        val map = (SwitchFunction0(PendingKeys(infos), 10)() as KeyMap).map
        // Key 5 maps to a list of the first, second and fourth infos in input order, while the
        // unique composite key maps to its single info rather than to a one-element list.
        assertEquals(listOf(infos[0], infos[1], infos[3]), map.values[map.findInsertIndex(5)])
        assertSame(infos[2], map.values[map.findInsertIndex(CompositeKey(7, "a"))])

        // 11: with work pending the waiting continuation resumes; after shutdown it throws with the cause.
        val runner = CompositionRunner()
        // The 5 second timeout turns a continuation that is never resumed into a failure instead
        // of a hang.
        runBlocking {
            withTimeout(5000) {
                // The continuation is installed and work queued before kind 11 runs, so kind 11
                // finds both and resumes the waiter inside this block.
                suspendCancellableCoroutine<Unit> { cont ->
                    runner.workContinuation = cont
                    runner.snapshotInvalidations.add("changed")
                    SwitchFunction0(runner, 11)()
                }
            }
        }
        assertEquals(RunnerState.PendingWork, runner.state.value)
        runner.state.value = RunnerState.ShuttingDown
        runner.closeCause = IllegalStateException("closed")
        // Once the state is ShuttingDown and a close cause is set, kind 11 throws a
        // CancellationException whose cause is that same exception object.
        val shutdown = assertThrows(CancellationException::class.java) { SwitchFunction0(runner, 11)() }
        assertSame(runner.closeCause, shutdown.cause)

        // 15: only .preferences_pb files, as an absolute path.
        val good = SwitchFunction0({ File("settings.preferences_pb") })()
        // A relative name comes back resolved against the working directory.
        assertEquals(File("settings.preferences_pb").absolutePath, good.toString())
        assertThrows(IllegalStateException::class.java) { SwitchFunction0({ File("settings.pb") })() }

        // 16: a missing value throws before the saver runs.
        val saver = TaggedHolder(23, { _: Any?, v: Any? -> "saved $v" }, null)
        assertEquals("saved 5", SwitchFunction0(SaveableEntry(saver, 5), 16)())
        // With a null value, kind 16 throws IllegalArgumentException instead of producing a saved
        // string.
        assertThrows(IllegalArgumentException::class.java) { SwitchFunction0(SaveableEntry(saver, null), 16)() }
    }

    @Test
    fun notificationsAndPlacementAndFocusAndLayers() {
        // 17: each change is sent once a pass; a throwing onChanged still resets the flag.
        val sent = mutableListOf<Any?>()
        // The observer runs each block at once, so notifications happen inside the call itself.
        val observer = StateObserver { it() }
        // The scope records every value it is told about and throws for "bad", so the test can
        // check that a failing callback leaves the observer usable.
        val scope = ObservedScope { sent += it; if (it == "bad") throw IllegalStateException() }
        scope.readValues.addAll(listOf("a", "b", "bad"))
        observer.observedScopes.add(scope)
        // "unread" is in no scope's read set, so it must not be sent.
        observer.pendingChanges.set(setOf("a", "b", "unread"))
        SwitchFunction0(observer, 17)()
        assertEquals(setOf("a", "b"), sent.toSet())
        assertEquals(2, sent.size)
        SwitchFunction0(observer, 17)()
        // A second pass over the same pending set sends nothing, so the first pass consumed the
        // changes.
        assertEquals(2, sent.size)
        observer.pendingChanges.set(setOf("bad"))
        assertThrows(IllegalStateException::class.java) { SwitchFunction0(observer, 17)() }
        assertFalse(observer.sendingNotifications)

        // 19: children placed in a new order invalidate ordering and layers; an unplaced one is marked so;
        // alignment usage is cleared before placement, so what placement reads stays recorded.
        val parent = attached()
        // The grandchild is marked placed so that unplacing the whole subtree of the skipped third
        // child can be checked.
        val (first, second, third) = List(3) { TreeNode().also(parent::addChild) }
        val grandchild = TreeNode().also(third::addChild)
        grandchild.delegate.measurePass.isPlaced = true
        listOf(first, second, third).forEachIndexed { i, c -> c.delegate.measurePass.currentPlaceOrder = i }
        first.delegate.measurePass.usageState = 2
        first.delegate.measurePass.alignmentState.usedByParent = true
        // Placement puts second before first and numbers them from the parent's child counter;
        // third is never placed. Second's alignment is marked used during placement.
        parent.innerCoordinator.measureResult = LayoutResult {
            for (c in listOf(second, first)) {
                c.delegate.measurePass.currentPlaceOrder = parent.delegate.childCounter++
                c.delegate.measurePass.isPlaced = true
            }
            second.delegate.measurePass.alignmentState.usedByParent = true
        }
        // The counter starts at 9, yet first ends at order 1, so kind 19 restarts the count from
        // 0: second gets 0 and first gets 1.
        parent.delegate.childCounter = 9
        SwitchFunction0(parent.delegate.measurePass, 19)()
        assertEquals(1, first.placeOrder())
        assertEquals(0, first.delegate.measurePass.previousPlaceOrder)
        assertEquals(3, first.delegate.measurePass.usageState)
        // First's flag, set before the pass, is cleared, while second's, set during placement,
        // survives.
        assertFalse(first.delegate.measurePass.alignmentState.usedByParent)
        assertTrue(second.delegate.measurePass.alignmentState.usedByParent)
        // First moved from order 0 to 1, so the parent's ordering and layers are marked invalid.
        assertTrue(parent.orderingInvalid && parent.layersInvalid)
        assertFalse(third.isPlaced() || grandchild.isPlaced())

        // 26: the first focus target below the node takes focus; one that can't focus gets none.
        val focusable = FocusableNode().also { it.node = attached() }
        val child = TreeNode().also(focusable.node!!::addChild)
        // The target is put at the head of the child's chain, so the search below the focusable
        // node meets it.
        val target = FocusTarget().also { it.node = child; child.chain.head = it }
        assertEquals(true, SwitchFunction0(focusable, 26)())
        assertTrue(target.isFocused)
        target.properties.canFocus = false
        assertEquals(false, SwitchFunction0(focusable, 26)())

        // 27: the layer pool is made once and given the owner's graphics context.
        val provider = object : LayerProvider {
            override fun obtain() = Layer()
            override fun release(layer: Layer) {}
        }
        val cacheNode = cache.CacheDrawNode().also { it.node = attached(); it.node!!.owner!!.graphicsContext = provider }
        val pool = SwitchFunction0(cacheNode, 27)()
        // A second call returns the same pool, so it is built once and kept.
        assertSame(pool, SwitchFunction0(cacheNode, 27)())
        assertSame(provider, (pool as TaggedHolder).graphicsContext)
        assertNotEquals(null, cacheNode.layerPool)
    }
}
