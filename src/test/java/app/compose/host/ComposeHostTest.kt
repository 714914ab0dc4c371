package app.compose.host

import android.graphics.Canvas
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.node.TraversableNode.Companion.TraverseDescendantsAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import animation.Animatable
import animation.AnimationScope
import animation.AnimationState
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
import hashing.MutableScatterSet
import layout.MeasureScope
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import observation.ObservedScope
import observation.StateObjectImpl
import observation.StateObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import placement.Placeable
import placement.PlacementScope
import platform.AndroidViewHolder
import platform.PlatformOwner
import runtime.CompositionRunner
import runtime.RunnerState
import runtime.ScatterSetWrapper
import tree.TreeNode

@RunWith(RobolectricTestRunner::class)
class ComposeHostTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /** Runs the snapshot notifications a test's state writes queued (Compose stops recomposing if they are dropped). */
    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    private fun texts(view: ComposeView): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val owner = (view.getChildAt(0) as RootForTest).semanticsOwner
        return owner.getAllSemanticsNodes(true).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    }

    @Test
    fun setContentShowsTheContentAndReusesTheView() {
        ComposeSetup.setContent(activity) { Text("hello") }
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val view = root.getChildAt(0) as ComposeView
        assertEquals(listOf("hello"), texts(view))
        ComposeSetup.setContent(activity) { Text("again") }
        assertEquals(1, root.childCount)
        assertSame(view, root.getChildAt(0))
        assertEquals(listOf("again"), texts(view))
    }

    @Test
    fun dispatchLambda1Kinds() {
        // 0: registers the back callback; its handle removes it.
        var backs = 0
        val callback = BackCallback(true) { backs++ }
        val handle = DispatchLambda1(activity.onBackPressedDispatcher, activity, callback, 0)(null) as DisposableEffectResult
        activity.onBackPressedDispatcher.onBackPressed()
        handle.dispose()
        assertEquals(1, backs)
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())

        // 1: draws the held view only when it is not gone, with isDrawing set around the draw only.
        val node = TreeNode().also { it.owner = PlatformOwner() }
        var drawnWith: Boolean? = null
        val holder = object : AndroidViewHolder(activity, View(activity)) {
            override fun draw(canvas: Canvas) { drawnWith = isDrawing; super.draw(canvas) }
        }
        val draw = { CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(Canvas()), Size(4f, 4f)) { DispatchLambda1(holder, node, holder, 1)(this) } }
        draw()
        assertEquals(true, drawnWith)
        assertFalse(holder.isDrawing)
        drawnWith = null
        holder.view.visibility = View.GONE
        draw()
        assertNull(drawnWith)

        // 2: writes and flags only when clamping changes the value.
        val animState = AnimationState(0f)
        val clamp = Animatable(animState, 0f, 1f)
        val other = AnimationState(0f)
        val flag = Ref.BooleanRef()
        var cancels = 0
        DispatchLambda1(clamp, other, flag, 2)(AnimationScope(0.5f) { cancels++ })
        assertEquals(listOf(0.5f, 0f, false, 0), listOf(animState.value.value, other.value.value, flag.element, cancels))
        val scope = AnimationScope(1.5f) { cancels++ }
        DispatchLambda1(clamp, other, flag, 2)(scope)
        assertEquals(listOf(1f, 1f, true, 1, false), listOf(animState.value.value, other.value.value, flag.element, cancels, scope.isRunning.value))

        // 3: only nodes the drag listener holds are tested; the first containing the point is kept.
        val owner = node.owner!!
        val outside = DragAndDropNode(0f, 0f, 4f, 4f)
        val hit = DragAndDropNode(0f, 0f, 10f, 10f)
        val notListed = DragAndDropNode(0f, 0f, 10f, 10f)
        listOf(outside, hit, notListed).forEach { it.node = node }
        (owner.dragAndDropManager as DragAndDropManager).interestedNodes.addAll(listOf(outside, hit))
        val found = Ref.ObjectRef<Any?>()
        val event = DragAndDropEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 5f, 5f, 0f, 0f, 0, null, null, null, null, null, false))
        val actions = listOf(notListed, outside, hit).map { DispatchLambda1(found, hit, event, 3)(it) }
        assertEquals(listOf(TraverseDescendantsAction.ContinueTraversal, TraverseDescendantsAction.ContinueTraversal, TraverseDescendantsAction.CancelTraversal), actions)
        assertSame(hit, found.element)

        // 4-6: place at the offset scaled by density, mirrored by placeRelative in right-to-left.
        val density = MeasureScope(2f, LayoutDirection.Rtl)
        fun placedX(first: Any?, second: Any?, third: Any?, kind: Int, p: Placeable) =
            p.also { DispatchLambda1(first, second, third, kind)(PlacementScope(100, LayoutDirection.Rtl)) }.let { it.x to it.y }
        val p = { Placeable(10, 10) }
        listOf(true, false).map { rtl -> p().let { placedX(OffsetNode(3f, 4f, rtl), it, density, 4, it) } }
            .also { assertEquals(listOf(84 to 8, 6 to 8), it) }
        listOf(true, false).map { rtl -> p().let { placedX(PaddingNode(3f, 4f, rtl), it, density, 5, it) } }
            .also { assertEquals(listOf(84 to 8, 6 to 8), it) }
        assertEquals(10 to 4, p().let { placedX(it, density, PaddingValuesModifier(PaddingValuesImpl(1f, 2f, 5f, 0f)), 6, it) })

        // 7: the start node yields false, the root throws, other nodes go to the callback.
        val start = FocusTarget()
        val rootNode = FocusTarget()
        val search = DispatchLambda1(start, FocusOwner(rootNode), { _: FocusTarget -> true } as kotlin.jvm.functions.Function1<*, *>)
        assertEquals(false, search(start))
        assertThrows(IllegalStateException::class.java) { search(rootNode) }
        assertEquals(true, search(FocusTarget()))

        // else: the link's style joined with the styles of the set interaction bits (1 focused, 4 pressed).
        val styles = TextLinkStyles(SpanStyle(Color.Red), SpanStyle(fontSize = 20.sp), SpanStyle(fontWeight = FontWeight.Bold), SpanStyle(background = Color.Blue))
        val builder = AnnotatedString.Builder("hello")
        DispatchLambda1(null, AnnotatedString.Range(LinkAnnotation.Url("u", styles), 0, 5), LinkInteractionState(mutableIntStateOf(5)), 8)(TextAnnotatorScope(builder))
        val style = builder.toAnnotatedString().spanStyles.single().item
        assertEquals(listOf(Color.Red, 20.sp, null, Color.Blue), listOf(style.color, style.fontSize, style.fontWeight, style.background))
        val plain = AnnotatedString.Builder("hello")
        DispatchLambda1(null, AnnotatedString.Range(LinkAnnotation.Url("u"), 0, 5), LinkInteractionState(mutableIntStateOf(7)), 8)(TextAnnotatorScope(plain))
        assertTrue(plain.toAnnotatedString().spanStyles.isEmpty())
    }

    @Test
    fun dispatchLambda2KindsComposeInARealComposition() {
        var backs = 0
        fun view(text: String) = object : AbstractComposeView(activity) {
            @Composable override fun Content() = Text(text)
        }
        val nine = ComposeView(activity).apply { setContent { Text("nine") } }
        var spacer = IntSize.Zero
        ComposeSetup.setContent(activity) {
            val composer = currentComposer
            DispatchLambda2({ backs++ }, 0)(composer, null) // 0: a BackHandler running onBack
            DispatchLambda2(view("three"), 3)(composer, null) // 3, 8, 9: the view's content
            DispatchLambda2(view("eight"), 8)(composer, 0)
            DispatchLambda2(nine, 9)(composer, null)
            DispatchLambda2(Modifier.onSizeChanged { spacer = it }.size(7.dp), 10)(composer, null) // 10: a Spacer
        }
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
        assertEquals(listOf("three", "eight", "nine"), texts(root.getChildAt(0) as ComposeView))
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, backs)
        val px = (7 * activity.resources.displayMetrics.density).roundToInt()
        assertEquals(IntSize(px, px), spacer)
    }

    @Test
    fun dispatchLambda2Kinds() {
        // 1: above Idle, qualifying changes are recorded and the waiting continuation resumed.
        val runner = CompositionRunner()
        val changed = MutableScatterSet().apply { add(StateObjectImpl(1)); add(StateObjectImpl(4)); add("plain") }
        runner.state.value = RunnerState.Inactive
        DispatchLambda2(runner, 1)(ScatterSetWrapper(changed), null)
        assertEquals(0, runner.snapshotInvalidations.size)
        runner.state.value = RunnerState.Idle
        DispatchLambda2(runner, 1)(ScatterSetWrapper(changed), null)
        assertEquals(listOf(changed.toList()[0], "plain"), runner.snapshotInvalidations.toList())
        DispatchLambda2(runner, 1)(setOf(StateObjectImpl(4), "set"), null)
        assertEquals(3, runner.snapshotInvalidations.size)
        assertEquals(RunnerState.PendingWork, runner.state.value)

        // 4: appends merge into the pending notifications, which are then drained and sent.
        val scheduled = mutableListOf<() -> Any?>()
        val observer = StateObserver { scheduled += it }
        val sent = mutableListOf<Any?>()
        val scope = ObservedScope { sent += it }.also { it.readValues.addAll(listOf("a", "b", "c")) }
        observer.observedScopes.add(scope)
        observer.sendingNotifications = true
        for (v in listOf("a", "b", "c")) DispatchLambda2(observer, 4)(setOf(v), null)
        assertEquals(listOf(setOf("a"), setOf("b"), setOf("c")), observer.pendingChanges.get())
        observer.sendingNotifications = false
        DispatchLambda2(observer, 4)(setOf("d"), null)
        assertEquals(1, scheduled.size)
        scheduled[0]()
        assertEquals(listOf("a", "b", "c"), sent.sortedBy { it.toString() })

        // 5: draws through the owner's observer once the node is placed; until then records the skip.
        var drawn = 0
        val coordinator = TreeNode().also { it.owner = PlatformOwner() }.innerCoordinator.also { it.drawBlock = { _, _ -> drawn++ } }
        val drawLayer = { DispatchLambda2(coordinator, 5)(androidx.compose.ui.graphics.Canvas(Canvas()), layers.Layer()) }
        drawLayer()
        assertTrue(coordinator.lastLayerDrawingWasSkipped && drawn == 0)
        coordinator.node.delegate.measurePass.isPlaced = true
        drawLayer()
        assertFalse(coordinator.lastLayerDrawingWasSkipped)
        assertEquals(1, drawn)

        // 11: the bias -1, 0, 1 maps to 0, 50, 100 of 100; 12: the horizontal alignment's offset.
        val offsets = listOf(-1f, 0f, 1f).map { DispatchLambda2(BiasAlignment.Vertical(it), 11)(IntSize(0, 100), LayoutDirection.Ltr) }
        assertEquals(listOf(IntOffset(0, 0), IntOffset(0, 50), IntOffset(0, 100)), offsets)
        val centered = DispatchLambda2(Alignment.CenterHorizontally, 12)(IntSize(100, 0), LayoutDirection.Ltr)
        assertEquals(IntOffset(50, 0), centered)
    }
}
