/*
 * Packs many unrelated zero-argument actions into one Function0 class, where the kind fixed at
 * construction picks a branch of invoke and target is cast to whatever type that branch needs. The
 * branches share no state with each other. Each one reads or changes only the object it was given,
 * or statics such as LayerCoordinator.sharedProperties. A target of the wrong type for its kind is
 * not caught when the object is built, and fails with ClassCastException only when invoke runs.
 * Results differ by kind: Boolean, Unit, Float, Result, a nullable Shader, or other objects.
 */
package app.lambda

import android.content.Context
import android.graphics.Shader
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.unit.Density
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.savedStateHandlesHolder
import async.CompletableTask
import back.BackCallback
import brush.ShaderBrushSpan
import cache.CacheDrawNode
import chain.ChainNode
import drawing.DrawNodes
import focus.FocusOrigin
import focus.FocusRequests
import focus.FocusTarget
import geometry.PackedSize
import gestures.ClickableNode
import gestures.FocusableNode
import hashing.HashTableMap
import input.InputMethodHost
import layers.LayerPool
import nodes.NodeUtils
import observation.ObservedScope
import observation.StateObserver
import pairs.IntPair
import pairs.PackedPair
import platform.PlatformOwner
import runtime.CompositeKey
import runtime.CompositionRunner
import runtime.KeyInfo
import runtime.KeyMap
import runtime.PendingKeys
import runtime.RunnerState
import saveable.SaveableEntry
import semantics.SemanticsNodes
import textinput.TextInputState
import toggle.ToggleNode
import toggle.ToggleState
import tree.DelegatingNode
import tree.LayerCoordinator
import tree.MeasurePassDelegate
import tree.NodeStateDelegate
import tree.TreeNode
import values.ValueHolder
import values.ValueSource
import vectors.ObjectVector
import java.io.File
import java.util.Objects
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import okio.Path.Companion.toOkioPath

class SwitchFunction0(
    val target: Any?,
    val kind: Int
) : Lambda<Any?>(0), Function0<Any?> {

    /**
     * Fixes kind 15; the cast to Lambda happens here, so a Function0 that is not a kotlin Lambda
     * throws ClassCastException at construction.
     */
    constructor(function: Function0<*>) : this(function as Lambda<*>, 15)

    /**
     * Fixes kind 23, whose branch only checks that target is a View.
     */
    constructor(view: View, container: ViewGroup) : this(view, 23)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Kinds that produce nothing return Unit, and any unlisted kind, negative ones included,
        // reaches the else branch.
        return when (kind) {
            0 -> {
                // Clearing the substitution changes what the node shows, so semantics, measurement
                // and drawing are all invalidated before returning true.
                val node = target as TextNode
                node.substitution = null
                SemanticsNodes.invalidateSemantics(node)
                NodeUtils.invalidateMeasurement(node)
                DrawNodes.invalidateDraw(node)
                true
            }
            1 -> {
                // Same steps as kind 0, applied to the rich-text node type.
                val node = target as RichTextNode
                node.substitution = null
                SemanticsNodes.invalidateSemantics(node)
                NodeUtils.invalidateMeasurement(node)
                DrawNodes.invalidateDraw(node)
                true
            }
            2 -> savedStateHandlesHolder(target as ViewModelStoreOwner)
            3 -> {
                val toggle = target as ToggleState
                // Flips the stored Boolean; a value that is not a Boolean throws
                // ClassCastException.
                toggle.checked.value = !(toggle.checked.value as Boolean)
                Unit
            }
            4 -> {
                // Returns Unit, unlike kinds 0 and 1, which return true after invalidating.
                DrawNodes.invalidateDraw(target as ToggleNode)
                Unit
            }
            5 -> {
                val callback = target as BackCallback
                // isEnabled is set before the listener runs, so the listener already sees it set.
                callback.isEnabled = true
                // The listener is optional; with none set, only the flag changes.
                val listener = callback.enabledChangedCallback
                if (listener != null) {
                    listener.invoke()
                }
                Unit
            }
            // Calls the supplier and clamps the number to the unit range, e.g. 1.4 becomes 1.0 and
            // -0.2 becomes 0.0.
            6 -> ((target as Function0<*>).invoke() as Number).toFloat().coerceIn(0.0f, 1.0f)
            7 -> (target as InputMethodHost).view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The false argument marks the connection as not a full editor for the host view.
            8 -> BaseInputConnection((target as InputMethodHost).view, false)
            9 -> {
                val session = target as TextInputState
                val generation = session.generation
                val generationState = session.generationState
                // Advances the shared counter only while the session holds the current generation:
                // with generation 3 and state 3 the state becomes 4, and a second call finds 3 !=
                // 4 and leaves it, so one session advances it at most once.
                if (generation == generationState.currentValue()) {
                    generationState.updateValue(generationState.currentValue() + 1)
                }
                Unit
            }
            10 -> {
                val pending = target as PendingKeys
                // Groups key infos by key in list order: for infos A1, B, A2 where A1 and A2 share
                // key A, the map ends as A -> [A1, A2] and B -> B, and a key seen once is stored
                // bare, not in a list.
                val map = HashTableMap(pending.keyInfos.size)
                val keyInfos = pending.keyInfos
                val count = keyInfos.size
                for (i in 0 until count) {
                    val keyInfo = keyInfos[i]
                    var value: Any? = keyInfo
                    val objectKey = keyInfo.objectKey
                    val key = keyInfo.key
                    // Combining the object key with the key puts equal keys with different object
                    // keys in separate entries.
                    val mapKey: Any = if (objectKey != null) CompositeKey(key, keyInfo.objectKey) else key
                    val index = map.findInsertIndex(mapKey)
                    // A negative index means the key is absent; its complement is the insert slot.
                    val absent = index < 0
                    val existing = if (absent) null else map.values[index]
                    if (existing != null) {
                        // A second match turns the bare entry into a two-element list, and later
                        // matches append to that same list.
                        value = if (existing is MutableList<*>) {
                            val list = existing as MutableList<Any?>
                            list.add(value)
                            list
                        } else {
                            mutableListOf(existing, value)
                        }
                    }
                    if (absent) {
                        // inv turns the negative result back into the slot, e.g. -4 becomes 3.
                        val insertAt = index.inv()
                        map.keys[insertAt] = mapKey
                        map.values[insertAt] = value
                    } else {
                        map.values[index] = value
                    }
                }
                KeyMap(map)
            }
            11 -> {
                val runner = target as CompositionRunner
                // Taking the awaiter and checking the state both happen under stateLock, and the
                // awaiter is resumed only after the lock is released.
                val awaiter = synchronized(runner.stateLock) {
                    val pendingAwaiter = runner.takeAwaiterLocked()
                    // A state at or below ShuttingDown throws CancellationException with
                    // closeCause as its cause, and the awaiter already taken is not resumed.
                    if (runner.state.value <= RunnerState.ShuttingDown) {
                        val closeCause = runner.closeCause
                        val error: Throwable = CancellationException("Recomposer shutdown; frame clock awaiter will never resume")
                        error.initCause(closeCause)
                        throw error
                    }
                    pendingAwaiter
                }
                // A null awaiter means none was pending, so nothing is resumed.
                awaiter?.resume(Unit)
                Unit
            }
            12 -> {
                val span = target as ShaderBrushSpan
                // Stays null, and null is returned, while the size is unspecified or empty.
                var shader: Shader? = null
                // Only create a shader once a real, non-empty size is set.
                if ((span.sizeState.value as PackedSize).packedValue != PackedSize.UNSPECIFIED) {
                    val sizeState = span.sizeState
                    if (!PackedSize.isEmpty((sizeState.value as PackedSize).packedValue)) {
                        val packed = (sizeState.value as PackedSize).packedValue
                        shader = span.brush.createShader(packed)
                    }
                }
                shader
            }
            13 -> (target as ValueHolder).current
            14 -> (target as ValueSource).computeValue()
            15 -> {
                // The supplier runs on every invoke, and its File must have the extension
                // preferences_pb, e.g. settings.preferences_pb passes and settings.pb throws
                // IllegalStateException.
                val file = ((target as Lambda<*>) as Function0<*>).invoke() as File
                if (file.extension != "preferences_pb") {
                    throw IllegalStateException("File extension for file: $file does not match required extension for Preferences file: preferences_pb")
                }
                // absoluteFile resolves a relative result against the working directory before it
                // becomes an okio Path.
                file.absoluteFile.toOkioPath()
            }
            16 -> {
                val entry = target as SaveableEntry
                val saver = entry.saver
                // A null value throws IllegalArgumentException before the saver runs, and the
                // entry itself is passed to the saver as its first argument.
                val value = entry.value ?: throw IllegalArgumentException("Value should be initialized")
                saver.save(entry, value)
            }
            17 -> {
                // Repeats the notification pass for as long as drainChanges returns true.
                while (true) {
                    val observer = target as StateObserver
                    synchronized(observer.observedScopes) {
                        // The flag stops a nested call from running a pass inside one already in
                        // progress; such a call goes straight to drainChanges.
                        if (!observer.sendingNotifications) {
                            observer.sendingNotifications = true
                            try {
                                val scopes = observer.observedScopes
                                val count = scopes.size
                                if (count > 0) {
                                    val content = scopes.content
                                    var scopeIndex = 0
                                    // Scopes are handled in vector order, and each scope's pending
                                    // changes go to its onChanged callback before the set is
                                    // cleared.
                                    do {
                                        val scope = content[scopeIndex] as ObservedScope
                                        val changes = scope.pendingChanges
                                        val elements = changes.elements
                                        val metadata = changes.metadata
                                        // Walk the set's metadata groups and notify for each occupied slot.
                                        val lastIndex = metadata.size - 2
                                        // A metadata array shorter than two longs gives a negative
                                        // lastIndex, and nothing is walked.
                                        if (lastIndex >= 0) {
                                            var groupIndex = 0
                                            while (true) {
                                                var slot = metadata[groupIndex]
                                                // Each long packs eight one-byte slots, and a group
                                                // that fails this mask test is skipped whole without
                                                // reading its bytes.
                                                if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                                    // Groups before lastIndex scan 8 slots and the last
                                                    // scans 7: below lastIndex the difference is
                                                    // negative, its inverse is non-negative and ushr 31
                                                    // gives 0, while at lastIndex the difference is 0,
                                                    // its inverse is -1 and ushr 31 gives 1.
                                                    val slotCount = 8 - ((groupIndex - lastIndex).inv() ushr 31)
                                                    for (slotOffset in 0 until slotCount) {
                                                        // A low byte under 128 is an occupied slot whose
                                                        // element sits at groupIndex * 8 + slotOffset, e.g.
                                                        // group 2, offset 5 reads elements[21].
                                                        if ((slot and 0xffL) < 128L) {
                                                            val index = (groupIndex shl 3) + slotOffset
                                                            scope.onChanged.invoke(elements[index])
                                                        }
                                                        slot = slot shr 8
                                                    }
                                                    // Only the last group scans fewer than 8 slots, so
                                                    // this ends the walk after that group.
                                                    if (slotCount != 8) {
                                                        break
                                                    }
                                                }
                                                if (groupIndex == lastIndex) {
                                                    break
                                                }
                                                groupIndex++
                                            }
                                        }
                                        // Clearing after the walk means each pending change is
                                        // delivered once in this pass.
                                        changes.clear()
                                    } while (++scopeIndex < count)
                                }
                            } finally {
                                // Resetting in finally keeps an exception from onChanged from
                                // leaving the flag set, which would make every later call skip its
                                // pass.
                                observer.sendingNotifications = false
                            }
                        }
                    }
                    if (!StateObserver.drainChanges(observer)) {
                        break
                    }
                }
                Unit
            }
            18 -> {
                val delegate = (target as TreeNode).delegate
                // The lookahead pass is marked too, but only when the node has one.
                delegate.measurePass.layoutPending = true
                val lookahead = delegate.lookaheadPass
                if (lookahead != null) {
                    lookahead.layoutPending = true
                }
                Unit
            }
            19 -> {
                val pass = target as MeasurePassDelegate
                val stateDelegate = pass.stateDelegate
                stateDelegate.childCounter = 0
                // Reset each child's place order before the children are placed again.
                val children = stateDelegate.node.children()
                val count = children.size
                if (count > 0) {
                    val content = children.content
                    var i = 0
                    do {
                        val childPass = (content[i] as TreeNode).delegate.measurePass
                        // The old order is kept for comparison after placement, Int.MAX_VALUE
                        // marks a child not yet placed in this pass, and usage state 2 becomes 3.
                        childPass.previousPlaceOrder = childPass.currentPlaceOrder
                        childPass.currentPlaceOrder = Int.MAX_VALUE
                        childPass.isPlaced = false
                        if (childPass.usageState == 2) {
                            childPass.usageState = 3
                        }
                    } while (++i < count)
                }
                val currentChildren = stateDelegate.node.children()
                val currentCount = currentChildren.size
                if (currentCount > 0) {
                    val content = currentChildren.content
                    var i = 0
                    do {
                        // Every child must have an alignment state before placement; a null one
                        // throws NullPointerException here. Its usage flag is cleared before
                        // placement, so placement records this pass's usage.
                        Objects.requireNonNull((content[i] as TreeNode).delegate.measurePass.alignmentState).usedByParent = false
                    } while (++i < currentCount)
                }
                // Children placed here get new place orders, and a child still at Int.MAX_VALUE
                // afterwards is treated below as not placed.
                pass.innerNode().layoutTarget().placeChildren()
                val node = stateDelegate.node
                val placedChildren = node.children()
                val placedCount = placedChildren.size
                if (placedCount > 0) {
                    val content = placedChildren.content
                    var i = 0
                    do {
                        val child = content[i] as TreeNode
                        // A changed order invalidates the parent's ordering and layers; e.g. a
                        // child going from 2 to 0 only invalidates, while one going from 2 to
                        // Int.MAX_VALUE is also marked not placed.
                        if (child.delegate.measurePass.previousPlaceOrder != child.placeOrder()) {
                            node.invalidateOrdering()
                            node.invalidateLayers()
                            if (child.placeOrder() == Int.MAX_VALUE) {
                                child.delegate.measurePass.markNotPlaced()
                            }
                        }
                    } while (++i < placedCount)
                }
                val finalChildren = node.children()
                val finalCount = finalChildren.size
                if (finalCount > 0) {
                    val content = finalChildren.content
                    var i = 0
                    do {
                        val alignment = (content[i] as TreeNode).delegate.measurePass.alignmentState
                        // After placement every child must still have an alignment state, or
                        // NullPointerException is thrown.
                        Objects.requireNonNull(alignment)
                    } while (++i < finalCount)
                }
                Unit
            }
            20 -> {
                val delegate = target as NodeStateDelegate
                delegate.observer().observe(delegate.layoutTask)
                Unit
            }
            21 -> {
                // The same properties object is reused on every call: the target function fills it
                // in, and then the outline is rebuilt from its shape, size, layout direction and
                // density, so the outline matches the values just set.
                val properties = LayerCoordinator.sharedProperties
                (target as Function1<Any?, Any?>).invoke(properties)
                properties.outline = properties.shape.createOutline(properties.size, properties.layoutDirection, properties.density)
                Unit
            }
            // An exception thrown by completionValue propagates from invoke and is not wrapped as
            // a failed Result.
            22 -> Result.success((target as CompletableTask).completionValue())
            23 -> {
                // Only checks the type: a target that is not a View throws ClassCastException, and
                // nothing else happens.
                target as View
                Unit
            }
            // The function is read from the ref on each call, so the value assigned to element
            // most recently is the one invoked.
            24 -> {
                ((target as Ref.ObjectRef<*>).element as Function0<*>).invoke()
                Unit
            }
            // Runs the click handler and returns true.
            25 -> {
                (target as ClickableNode).onClick.invoke()
                true
            }
            // Looks for the first focus target at or below the base node, requests focus on it,
            // and returns true only when that request succeeds.
            26 -> {
                val focusNode: ChainNode = target as FocusableNode
                var current: ChainNode? = focusNode.baseNode
                var branches: ObjectVector? = null
                // Stays 0, giving false, when no target is reached or requestFocusOrNull returns
                // null.
                var result = 0
                // 0x400 marks the focus-target node kind.
                outer@ while (true) {
                    val origin = FocusOrigin.DEFAULT
                    val node = current
                    // Once current is null, the search moves to the base node's children and goes
                    // depth first through a stack.
                    if (node == null) {
                        val root = focusNode.baseNode
                        // The child search needs an attached base node and throws
                        // IllegalStateException otherwise.
                        if (!root.isAttached) {
                            throw IllegalStateException("visitChildren called on an unattached node")
                        }
                        val stack = ObjectVector(arrayOfNulls<ChainNode>(16))
                        val firstChild = root.child
                        // Without a direct child, the base node's children are gathered by
                        // addChildrenTo; otherwise the search starts at its first child link.
                        if (firstChild == null) {
                            NodeUtils.addChildrenTo(stack, root)
                        } else {
                            stack.add(firstChild)
                        }
                        while (stack.isNotEmpty()) {
                            val popped = stack.removeAt(stack.size - 1) as ChainNode
                            // A popped node whose aggregate kinds lack the bit is not examined
                            // itself, and its children are pushed instead.
                            if ((popped.aggregateChildKindSet and 0x400) == 0) {
                                NodeUtils.addChildrenTo(stack, popped)
                                continue
                            }
                            var candidate: ChainNode? = popped
                            // Walks down the child chain to the first node carrying the bit and
                            // searches it and its delegates; the break below ends this chain after
                            // that node.
                            while (candidate != null) {
                                if ((candidate.kindSet and 0x400) != 0) {
                                    var pending: ObjectVector? = null
                                    while (candidate != null) {
                                        if (candidate is FocusTarget) {
                                            // A focusable target goes through requestFocusOrNull
                                            // and a non-focusable one through performRequest;
                                            // either way the search stops at the first FocusTarget
                                            // reached.
                                            if (candidate.focusProperties().canFocus) {
                                                val granted = FocusRequests.requestFocusOrNull(candidate, 7)
                                                if (granted != null) {
                                                    result = if (granted) 1 else 0
                                                }
                                                break@outer
                                            }
                                            result = if (FocusRequests.performRequest(candidate, 7, origin)) 1 else 0
                                            break@outer
                                        }
                                        if ((candidate.kindSet and 0x400) != 0 && candidate is DelegatingNode) {
                                            var delegate = candidate.firstDelegate
                                            var matches = 0
                                            while (delegate != null) {
                                                if ((delegate.kindSet and 0x400) != 0) {
                                                    // A single matching delegate replaces the candidate
                                                    // and is searched next; from the second match on,
                                                    // the candidate and every match go into pending and
                                                    // are taken back by popOrNull.
                                                    if (++matches == 1) {
                                                        candidate = delegate
                                                    } else {
                                                        if (pending == null) {
                                                            pending = ObjectVector(arrayOfNulls<ChainNode>(16))
                                                        }
                                                        if (candidate != null) {
                                                            pending.add(candidate)
                                                            candidate = null
                                                        }
                                                        pending.add(delegate)
                                                    }
                                                }
                                                delegate = delegate.child
                                            }
                                            if (matches == 1) {
                                                continue
                                            }
                                        }
                                        candidate = NodeUtils.popOrNull(pending)
                                    }
                                    break
                                }
                                candidate = candidate.child
                            }
                        }
                        break
                    }
                    // Same delegate expansion as in the child search, starting from the base node,
                    // with branches holding the extra matches.
                    if (node !is FocusTarget) {
                        if ((node.kindSet and 0x400) != 0 && node is DelegatingNode) {
                            var delegate = node.firstDelegate
                            var matches = 0
                            while (delegate != null) {
                                if ((delegate.kindSet and 0x400) != 0) {
                                    if (++matches == 1) {
                                        current = delegate
                                    } else {
                                        if (branches == null) {
                                            branches = ObjectVector(arrayOfNulls<ChainNode>(16))
                                        }
                                        if (current != null) {
                                            branches.add(current)
                                            current = null
                                        }
                                        branches.add(delegate)
                                    }
                                }
                                delegate = delegate.child
                            }
                            if (matches == 1) {
                                continue
                            }
                        }
                        current = NodeUtils.popOrNull(branches)
                        continue
                    }
                    if (!node.focusProperties().canFocus) {
                        result = if (FocusRequests.performRequest(node, 7, origin)) 1 else 0
                        break
                    }
                    // A null answer ends the search with result still 0.
                    val granted = FocusRequests.requestFocusOrNull(node, 7) ?: break
                    result = if (granted) 1 else 0
                    break
                }
                result != 0
            }
            27 -> {
                val node = target as CacheDrawNode
                var pool = node.layerPool
                // The pool is created on first use and then kept on the node for later calls.
                if (pool == null) {
                    pool = LayerPool(25, false)
                    node.layerPool = pool
                }
                // A pool with no graphics context is reset and then bound to the context of the
                // node's owner, which must be a PlatformOwner or the cast throws.
                if (pool.graphicsContext == null) {
                    val graphicsContext = (NodeUtils.requireOwner(node) as PlatformOwner).graphicsContext
                    pool.reset()
                    pool.graphicsContext = graphicsContext
                }
                pool
            }
            28 -> target as Density
            else -> {
                // Packs both ints of the pair into one PackedPair value.
                val pair = target as IntPair
                val packed = DrawNodes.pack(pair.first, pair.second)
                PackedPair(packed)
            }
        }
    }
}
