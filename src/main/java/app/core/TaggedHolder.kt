/*
 * Holds an integer kind plus two untyped slots, payload and extra, and serves one role per
 * instance by casting those slots to whatever the called method needs. A method invoked on an
 * instance built for another role fails with a ClassCastException. Constructors fill the slots,
 * and some methods fill them on first use: the span target in markSpan, the layer list in obtain
 * and the backend map in getBackendFactory. A kind 20 instance pairs two kind 19 holders, each
 * wrapping a depth-ordered TreeSet, and moveNode, addNode and hasPendingNodes route nodes between
 * them. A kind 3 instance turns a projection array and a Selection into SQL through toString,
 * which query then runs against the table.
 */
package app.core

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.os.BaseBundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.view.ActionMode
import androidx.core.graphics.Insets

import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.lang.ref.Reference
import java.lang.ref.ReferenceQueue
import java.lang.reflect.InvocationTargetException
import java.nio.charset.Charset
import java.util.Collections
import java.util.TreeSet
import java.util.concurrent.Executor
import java.util.regex.Matcher

import kotlin.coroutines.coroutineContext
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import flows.AbortFlowException

import org.xutils.common.util.IOUtil
import org.xutils.common.util.KeyValue
import org.xutils.db.Selector
import org.xutils.db.converter.ColumnConverterFactory
import org.xutils.db.sqlite.ColumnDbType
import org.xutils.db.table.ColumnUtils
import org.xutils.ex.DbException

import callbacks.ResultCallback
import checked.CheckedSink
import checks.Guard
import compat.ActionModeDelegate
import compat.TaggedAnimationListener
import conditions.WhereClause
import editing.InputWatcher
import editing.WatcherEditableFactory
import flows.FilteringSink
import flows.SourceErrors
import graphics.LayerProvider
import holders.TaggedValue
import httpbody.Body
import inject.Dependency
import inject.InstanceFactory
import inject.PendingTasks
import layers.Layer
import layout.DepthComparator
import layout.LazyMapInit
import layout.PositionAwareNode
import lists.GrowableList
import modifier.ElementNode
import query.Selection
import regex.MatcherGroups
import results.DefaultOnBackpressureChannelResult
import saving.SaveScope
import saving.StateSaver
import stopping.StoppingSink
import support.CursorSupport
import support.NodeSupport
import support.TaggedTask
import tables.TableInfo
import text.ContextHolder
import text.FailureTask
import text.GlyphInfo
import text.GlyphSpan
import text.SpanCallback
import text.SpannableText
import transport.Config
import transport.ContextBundle
import tree.DelegatingNode
import tree.TreeNode
import vectors.GrowVector

// One holder serving many roles; `kind` selects which role an instance plays.
class TaggedHolder : ActionMode.Callback, Body, MatchResult, SpanCallback, Flow<Any?>, StateSaver, LayerProvider, InstanceFactory, OnCompleteListener<Any?> {
    /**
     * Fixed at construction; only collect, toString and two constructors branch on it, and every
     * other method relies on the caller having built the instance for its role.
     */
    @JvmField
    val kind: Int
    /**
     * Primary slot whose type depends on the role, such as a Matcher, an encoded byte array, a
     * wrapped Callback or a flow; markSpan and obtain create it when they find it null.
     */
    @JvmField
    var payload: Any? = null
    /**
     * Secondary slot holding the companion of payload, such as match groups, a charset name, an
     * ActionModeDelegate, or the backend map that getBackendFactory builds while this is null.
     */
    @JvmField
    var extra: Any? = null

    /**
     * Stores both slots as given, for roles whose slot types the caller prepares, e.g. kind 3 with
     * an Array<String> of projections and a Selection for toString and query.
     */
    constructor(kind: Int, payload: Any?, extra: Any?) {
        this.kind = kind
        this.payload = payload
        this.extra = extra
    }

    /**
     * Leaves extra null, so the first getBackendFactory call reads backend metadata through this
     * context and caches the result.
     */
    constructor(ctx: Context?) {
        kind = 11
        extra = null
        payload = ctx
    }

    /**
     * Both slots stay null and the Boolean argument is not stored; markSpan builds its span target
     * on demand from this state.
     */
    constructor(kind: Int, packageName: Boolean) {
        this.kind = kind
    }

    /**
     * Kinds 24, 22, 19, 20 and 4 get their own empty containers, and any other kind gets two
     * insertion-ordered maps.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            24 -> {
                payload = GrowVector(arrayOfNulls<Reference<*>>(16))
                extra = ReferenceQueue<Any>()
            }
            22 -> {
                payload = GrowVector(arrayOfNulls<TreeNode>(16))
                extra = null
            }
            19 -> {
                // LazyThreadSafetyMode.NONE skips locking, so the map must be first touched from a
                // single thread.
                payload = lazy(LazyThreadSafetyMode.NONE, LazyMapInit.instance)
                extra = TreeSet(DepthComparator(1))
            }
            20 -> {
                // For kind 20, moveNode treats payload as the lookahead set and extra as the main
                // set, and hasPendingNodes checks both.
                payload = TaggedHolder(19)
                extra = TaggedHolder(19)
            }
            4 -> {
                payload = TaggedValue(11)
                extra = ArrayList<Any?>()
            }
            else -> {
                payload = LinkedHashMap<Any, Any?>()
                extra = LinkedHashMap<Any, Any?>()
            }
        }
    }

    /**
     * For kind 7, payload becomes the UTF-8 bytes of text and extra the charset name, which
     * contentLength, writeTo and getContentType read; any other kind keeps the raw string in
     * payload with a null extra, the form compileWithArgs compiles.
     */
    @Throws(UnsupportedEncodingException::class)
    constructor(text: String, method: Int) {
        kind = method
        when (kind) {
            7 -> {
                extra = "UTF-8"
                if (!TextUtils.isEmpty(extra as String)) {
                    extra = "UTF-8"
                }
                // Encoding with the name held in extra keeps the body bytes and the charset
                // reported by getContentType in agreement.
                payload = text.toByteArray(Charset.forName(extra as String))
            }
            else -> {
                payload = text
                extra = null
            }
        }
    }

    /**
     * payload and extra feed createInstance, which builds a new ContextBundle and asks the factory
     * for a new Dependency on every call.
     */
    constructor(contextHolder: ContextHolder, factory: InstanceFactory, config: Config) {
        kind = 27
        payload = contextHolder
        extra = factory
    }

    constructor(save: Function1<*, *>, restore: Function1<*, *>) {
        kind = 23
        payload = save
        extra = restore
    }

    /**
     * Registers an InputWatcher on the field and installs one process-wide WatcherEditableFactory
     * as its editable factory.
     */
    constructor(editText: EditText) {
        kind = 17
        payload = editText
        extra = InputWatcher(editText)
        editText.addTextChangedListener(extra as InputWatcher)
        // Double-checked creation under WatcherEditableFactory.lock: the outer test avoids locking
        // once the instance exists, and the inner test stops two threads from both publishing a
        // factory.
        if (WatcherEditableFactory.instance == null) {
            synchronized(WatcherEditableFactory.lock) {
                if (WatcherEditableFactory.instance == null) {
                    val factory = WatcherEditableFactory()
                    try {
                        // Loads DynamicLayout's nested ChangeWatcher class without initializing
                        // it; any failure leaves watcherClass unset, and the factory is still
                        // published.
                        WatcherEditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher",
                            false,
                            WatcherEditableFactory::class.java.classLoader
                        )
                    } catch (t: Throwable) {
                        // Ignore
                    }
                    WatcherEditableFactory.instance = factory
                }
            }
        }

        editText.setEditableFactory(WatcherEditableFactory.instance)
    }

    /**
     * The input argument is not stored; range, value and next read the Matcher's current state,
     * and groups come from MatcherGroups.
     */
    constructor(matcher: Matcher, input: String) {
        kind = 8
        payload = matcher
        extra = MatcherGroups(matcher)
    }

    /**
     * The four callback methods forward to the wrapped callback in payload, and create and destroy
     * also update the delegate in extra.
     */
    constructor(delegate: ActionModeDelegate, callback: ActionMode.Callback) {
        kind = 6
        extra = delegate
        payload = callback
    }

    /**
     * Kind 14 collect feeds every upstream item through a FilteringSink built around this
     * predicate.
     */
    constructor(upstream: Flow<Any?>, predicate: Function2<*, *, *>) {
        kind = 14
        payload = upstream
        extra = predicate
    }


    // Kind 8: the match held by its Matcher; groups are kept in extra.
    override val range: IntRange get() = (payload as Matcher).let { it.start() until it.end() }
    override val value: String get() = (payload as Matcher).group()
    override val groups: MatchGroupCollection get() = extra as MatchGroupCollection
    /**
     * Groups that did not take part in the match are null and become empty strings, so the list
     * index still equals the group number.
     */
    override val groupValues: List<String> get() = groups.map { it?.value ?: "" }
    /**
     * An empty match has start equal to end, so the search resumes one character later; otherwise
     * find would return the same empty match forever. E.g. an empty match at 3..3 resumes at 4,
     * while a match at 2..5 resumes at 5.
     */
    override fun next(): MatchResult? = (payload as Matcher).let { m ->
        val from = m.end() + if (m.end() == m.start()) 1 else 0
        // Stopping once from passes regionEnd ends the sequence; find(from) resets the Matcher,
        // and a hit wraps that same Matcher, so earlier results also report the new match
        // afterwards.
        if (from <= m.regionEnd() && m.find(from)) TaggedHolder(m, "") else null
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return ((payload as ActionMode.Callback).onActionItemClicked(mode, item))
    }


    /**
     * Returns the SpannableText that markSpan created, or null while no glyph has received a span.
     */
    override fun getTarget(): Any? = payload as SpannableText?

    override fun createInstance(): Any? {
        // Each call asks the factory in extra for a new instance; a result that is not a
        // Dependency fails here with a ClassCastException.
        return ContextBundle((payload as ContextHolder).context, (extra as InstanceFactory).createInstance() as Dependency, Config(4))
    }

    /**
     * Calls the function in payload with the scope and value and returns its result unchanged.
     */
    override fun invokeWith(scope: SaveScope, value: Any?): Any? {
        val call = payload as Function2<Any?, Any?, Any?>
        return call(scope, value)
    }


    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Insets on the delegate's subDecor are requested before the wrapped callback builds the
        // menu.
        InsetsRequests.requestInsets((extra as ActionModeDelegate).subDecor)

        return (payload as ActionMode.Callback).onCreateActionMode(mode, menu)
    }

    /**
     * Chooses the pipeline by kind; any kind other than 12, 13 and 14 expects another TaggedHolder
     * flow in payload and a suspend predicate in extra.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (kind) {
            12 -> {
                // The block in payload emits through a CheckedSink first; the upstream flow in
                // extra is collected into the same collector only if the block returns normally.
                val scope = CheckedSink(collector, coroutineContext)
                try {
                    (payload as suspend (CheckedSink) -> Unit).invoke(scope)
                } finally {
                    // Runs whether the block returns or throws, so the sink is released before any
                    // exception propagates and before upstream collection starts.
                    scope.releaseIntercepted()
                }

                val upstream = extra as Flow<Any?>
                upstream.collect(collector)
            }
            13 -> {
                // A non-null Throwable from catchFrom is passed with the same collector to the
                // handler in extra, so the handler can emit fallback values; a null result skips
                // the handler.
                val cause = SourceErrors.catchFrom(payload as Flow<Any?>, collector)
                if (cause != null) {
                    (extra as suspend (FlowCollector<Any?>, Throwable) -> Unit).invoke(collector, cause)
                }
            }
            14 -> {
                // A new BooleanRef is made on every collect call, so repeated collections of this
                // flow never share the flag.
                val safeCollector = FilteringSink(Ref.BooleanRef(), collector, extra as Function2<Any?, Any?, Any?>)

                (payload as Flow<Any?>).collect(safeCollector)
            }
            else -> {
                val upstream = payload as TaggedHolder

                val safeCollector = StoppingSink(3, extra as suspend (Any?) -> Boolean, collector)
                // An AbortFlowException is absorbed only when its owner is this call's own sink;
                // one raised for another sink, such as an outer stage, is rethrown so that stage
                // can stop.
                try {
                    upstream.collect(safeCollector)
                } catch (e: AbortFlowException) {
                    if (e.owner !== safeCollector) {
                        throw e
                    } else {
                        // ensureActive rethrows if the coroutine was cancelled meanwhile, so an
                        // early stop never hides a cancellation.
                        coroutineContext.ensureActive()
                    }
                }
            }
        }
    }

    override fun getContentType(): String? {
        // TextUtils.isEmpty(null) is true, so this always returns the JSON type with the charset
        // name from extra, e.g. application/json;charset=UTF-8 for a kind 7 body.
        return if (TextUtils.isEmpty(null)) "application/json;charset=" + (extra as String) else null
    }

    override fun markSpan(text: CharSequence, start: Int, end: Int, glyph: GlyphInfo): Boolean {
        // Glyphs whose flags have bit 4 set get no span. The method still returns true.
        if ((glyph.flags and 4) > 0) {
            return true
        }

        // The target is built on the first glyph that needs a span: Spannable input is wrapped as
        // it is, and any other text is copied into a SpannableString. Later calls reuse it and
        // ignore their text argument.
        if (payload == null) {
            payload = SpannableText(if (text is Spannable) text else SpannableString(text))
        }

        (payload as SpannableText).setSpan(GlyphSpan(glyph), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return true
    }


    override fun contentLength(): Long {
        // Byte count of the encoded body rather than the character count; e.g. the one-character
        // string "é" gives 2 in UTF-8.
        return (payload as ByteArray).size.toLong()
    }

    /**
     * Takes a layer from the provider in extra and records it in payload, so releaseAll can hand
     * back every layer obtained. With no provider, Guard.failState runs, and if it returns, the !!
     * throws a NullPointerException.
     */
    override fun obtain(): Layer {
        val provider = (extra as LayerProvider?) ?: run {
            Guard.failState("GraphicsContext not provided")
            null
        }
        val layer: Layer = provider!!.obtain()
        // The list is created with capacity argument 1 on the first obtain and then kept in
        // payload.
        val layers = (payload as GrowableList?)
        ?: GrowableList(1).also {
            payload = it
        }
        layers.add(layer)
        return layer
    }

    override fun release(layer: Layer) {
        // Hands the layer to the provider but leaves it in payload's list; with no provider the
        // call does nothing.
        val provider = extra as LayerProvider?
        provider?.release(layer)
    }

    /**
     * Releases layers in the order they were obtained, then nulls the used slots and resets size,
     * so the backing array drops its references and the list can be refilled.
     */
    fun releaseAll() {
        val list = payload as GrowableList?
        if (list != null) {
            val items = list.items
            val count = list.size
            for (index in 0 until count) {
                release(items[index] as Layer)
            }
            list.items.fill(null, 0, list.size)
            list.size = 0
        }
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        return (payload as ActionMode.Callback).onPrepareActionMode(mode, menu)
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        (payload as ActionMode.Callback).onDestroyActionMode(mode)
        val delegate = extra as ActionModeDelegate
        // Removes the posted showActionModePopup runnable, so the popup is not shown after the
        // mode has ended.
        if (delegate.actionModePopup != null) {
            delegate.window.decorView.removeCallbacks(delegate.showActionModePopup)
        }
        // Replaces any running fade with a fade to alpha 0 and stores it in fadeAnim, so a later
        // call can cancel it.
        if (delegate.actionModeView != null) {
            delegate.fadeAnim?.cancel()
            val animator = ViewSupport.animate(delegate.actionModeView)
            animator.alpha(0f)
            delegate.fadeAnim = animator
            animator.setListener(TaggedAnimationListener(this, 2))
        }
        // The app callback receives the old mode before actionMode is cleared; insets and
        // back-callback state are then refreshed for the no-mode state.
        delegate.appCompatCallback.onSupportActionModeFinished(delegate.actionMode)
        delegate.actionMode = null
        InsetsRequests.requestInsets(delegate.subDecor)
        delegate.updateBackInvokedCallbackState()
    }

    /**
     * Writes the whole byte array and flushes but leaves the stream open; the when has only an
     * else branch, so every stream takes that path.
     */
    @Throws(IOException::class)
    override fun writeTo(output: OutputStream) = when(output){
        else -> {
            output.write(payload as ByteArray)
            output.flush()
        }
    }

    fun moveNode(node: TreeNode, affectsLookahead: Boolean){
        // Both slots are kind 19 holders whose extra is the TreeSet: extra is the main set and
        // payload the lookahead set.
        val mainNodes = extra as TaggedHolder
        val lookaheadNodes = payload as TaggedHolder
        // With affectsLookahead true the node goes into both sets. Otherwise it goes only into the
        // extra holder's set, and only if the payload holder's set does not already hold it.
        if (affectsLookahead) {
            lookaheadNodes.addNode(node)
            mainNodes.addNode(node)
        } else {
            // TreeSet.contains uses DepthComparator, so a node that compares equal to one already
            // in the lookahead set counts as present.
            val lookaheadSet = (lookaheadNodes.extra as TreeSet<TreeNode>)
            if (!lookaheadSet.contains(node)) {
                mainNodes.addNode(node)
            }
        }
    }

    /**
     * Returns whether the set held the node under its comparator. For an unattached node failState
     * runs, and if it returns a NullPointerException follows, so this never returns false for that
     * case.
     */
    fun removeNode(node: TreeNode): Boolean {
        if (node.isAttached()) {
            return  (extra as TreeSet<TreeNode>).remove(node)
        } else {
            Guard.failState("DepthSortedSet.remove called on an unattached node")
            throw NullPointerException()
        }
    }

    /**
     * TreeSet.add ignores a node that the comparator ranks equal to one already present; an
     * unattached node goes to failState and then a NullPointerException.
     */
    fun addNode(node: TreeNode) {
        if (node.isAttached()) {
            (extra as TreeSet<TreeNode>).add(node)
        } else {
            Guard.failState("DepthSortedSet.add called on an unattached node")
            throw NullPointerException()
        }
    }

    /**
     * True when either the main or the lookahead set of a kind 20 holder holds a node; the
     * lookahead set is read only when the main set is empty.
     */
    fun hasPendingNodes(): Boolean {
        val set = (extra as TaggedHolder).extra as TreeSet<TreeNode>
        if (set.isEmpty()) {
            val set = (payload as TaggedHolder).extra as TreeSet<TreeNode>
            if (set.isEmpty()) {
                return false
            }
        }
        return true
    }

    companion object {
        // Notifies nodes carrying the 0x100 kind bit, then recurses through the sorted children.
        @JvmStatic
        fun traverseNodes(node: TreeNode) {
            // Walks depth first. Positioned callbacks fire only when stage is 5, no measure or
            // layout is pending, and the node is active and placed; otherwise only the flag reset
            // and the recursion run.
            val layoutState = node.layoutState
            val stage = layoutState.stage
            var index = 0

            if (stage == 5 && !layoutState.measurePending && !layoutState.layoutPending && !node.isDeactivated && node.isPlaced()) {
                val first = node.chain.head as ElementNode
                // The walk starts only if the head's aggregateMask has bit 256, and the loop below
                // stops at the first element whose aggregateMask lacks it.
                if ((first.aggregateMask and 256) != 0) {
                    var child: ElementNode? = first
                    while (child != null) {
                        if ((child.kindMask and 256) != 0) {
                            // Each chain element is expanded with a small work stack: a
                            // PositionAwareNode is notified, a DelegatingNode is opened into its
                            // delegates carrying bit 256, and popOrNull supplies the next pending
                            // element.
                            var multiChild: GrowVector<ElementNode>? = null
                            var singleChild: ElementNode? = child
                            while (singleChild != null) {
                                if (singleChild is PositionAwareNode) {
                                    singleChild.onPositioned(NodeSupport.requireCoordinator(singleChild, 256))
                                } else if ((singleChild.kindMask and 256) != 0 && singleChild is DelegatingNode) {
                                    // The first flagged delegate becomes singleChild; on the
                                    // second, both move into multiChild. E.g. flagged delegates A,
                                    // B and C give count 3 and multiChild [A, B, C], while a
                                    // single flagged A gives count 1 and the vector is never
                                    // created.
                                    var next = singleChild.firstDelegate
                                    var count = 0
                                    while (next != null) {
                                        if ((next.kindMask and 256) != 0) {
                                            count++
                                            if (count == 1) {
                                                singleChild = next
                                            } else {
                                                if (multiChild == null) {
                                                    multiChild = GrowVector(arrayOfNulls<ElementNode>(16))
                                                }

                                                if (singleChild != null) {
                                                    multiChild.add(singleChild)
                                                    singleChild = null
                                                }
                                                multiChild.add(next)
                                            }
                                        }
                                        next = next.child
                                    }
                                    // With exactly one match, singleChild already holds it, so
                                    // continue processes it without popping; with zero or several
                                    // matches, the next element comes from popOrNull.
                                    if (count == 1) {
                                        continue
                                    }
                                }
                                singleChild = NodeSupport.popOrNull(multiChild)
                            }
                        }
                        if ((child.aggregateMask and 256) == 0) break
                        child = child.child
                    }

                }
            }

            // Cleared on every visit, including visits where no callbacks were sent.
            node.needsPositionDispatch = false

            // Recurses once per child in sortedChildren order; the do-while runs only after size
            // is known to be above zero.
            val children = node.sortedChildren()
            val size: Int = children.size


            if (size > 0) {
                val content = children.content

                do {
                    traverseNodes(content[index] as TreeNode)
                } while (++index < size)
            }
        }
    }

    /**
     * Kind 0 prints two Insets as bounds, kind 19 the TreeSet contents and kind 3 a SELECT
     * statement; every other kind uses the default Object string.
     */
    override fun toString(): String {
        when(kind){
            0 -> return "Bounds{lower=" + payload as Insets + " upper=" + extra as Insets + "}"
            19 ->  return (extra as TreeSet<TreeNode>).toString()
            3 -> {
                val sb = StringBuilder("SELECT ")

                val projections = (payload as Array<String>)
                val count = projections.size
                // With no projections the select list is *, because the middle branch tests a
                // negated isEmpty(null) and is never taken. E.g. ["id","name"] gives SELECT
                // id,name once the trailing comma is deleted.
                when {
                    count > 0 -> {
                        for (column in projections) {
                            sb.append(column)
                            sb.append(",")
                        }
                        sb.deleteCharAt(sb.length - 1)
                    }
                    !TextUtils.isEmpty(null)  -> sb.append(null as String?)
                    else -> sb.append("*")
                }

                // The table name is wrapped in double quotes, SQLite's identifier quoting.
                sb.append(" FROM ").append("\"")
                val selector = extra as Selection
                sb.append((selector.table as TableInfo).name)
                sb.append("\"")

                val whereExpr = selector.where
                // WHERE is added only when the clause has at least one part, and the text comes
                // from the clause's own toString.
                if (whereExpr != null && (whereExpr as WhereClause).parts.size > 0) {
                    sb.append(" WHERE ").append(whereExpr.toString())
                }

                if (!TextUtils.isEmpty(null)) {
                    sb.append(" GROUP BY ").append("\"").append(null as String?).append("\"")
                }

                val orderByList = selector.orderBy
                // Each OrderBy renders itself, separated by commas, and the final comma is
                // removed.
                if (orderByList != null && (orderByList as ArrayList<*>).size > 0) {
                    sb.append(" ORDER BY ")
                    for (i in 0 until orderByList.size) {
                        sb.append((orderByList[i] as Selector.OrderBy).toString())
                        sb.append(',')
                    }
                    sb.deleteCharAt(sb.length - 1)
                }

                val limit = selector.limit
                // A limit of zero or less adds nothing; a positive limit always comes with OFFSET
                // 0, e.g. 10 gives LIMIT 10 OFFSET 0.
                if (limit > 0) {
                    sb.append(" LIMIT ") .append(limit) .append(" OFFSET ") .append(0)
                }

                return sb.toString()
            }
        }

        return super.toString()
    }

    @Throws(DbException::class)
    fun query(): ArrayList<*>? {
        val table = (extra as Selection).table as TableInfo
        if (table.exists()) {
            val sql = this.toString()
            val cursor = table.manager.rawQuery(sql)

            if (cursor != null) {
                try {
                    val result = ArrayList<Any?>()
                    while (cursor.moveToNext()) {
                        result.add(CursorSupport.readRow(cursor))
                    }


                    return result
                } catch (e: Throwable) {
                    throw DbException(e)
                } finally {
                    IOUtil.closeQuietly(cursor)
                }
            }
        }
        return null
    }

    /**
     * db must be non-null, since the !! throws otherwise. SQLite placeholders are 1-based, so the
     * i-th KeyValue binds to index i, and each value passes through convert2DbValueIfNeeded first,
     * with a null result binding NULL.
     */
    fun compileWithArgs(db: SQLiteDatabase?): SQLiteStatement? {
        val stmt = db!!.compileStatement(payload as String)
        if (extra != null && (extra as ArrayList<*>).size > 0) {
            val extras = extra as ArrayList<*>

            for (i in 1..(extras).size) {
                val value = ColumnUtils.convert2DbValueIfNeeded((extras[i - 1] as KeyValue).value)
                if (value == null) {
                    stmt.bindNull(i)
                } else {
                    // Integer, real, text and blob columns bind as long, double, string and blob. Any
                    // other column type binds null.
                    when (ColumnConverterFactory.getColumnConverter(value.javaClass).columnDbType) {
                        ColumnDbType.INTEGER -> stmt.bindLong(
                            i,
                            (value as Number).toLong()
                        )
                        ColumnDbType.REAL -> stmt.bindDouble(
                            i,
                            (value as Number).toDouble()
                        )
                        ColumnDbType.TEXT -> stmt.bindString(
                            i,
                            value.toString()
                        )
                        ColumnDbType.BLOB -> stmt.bindBlob(i, value as ByteArray)
                        else -> stmt.bindNull(i)
                    }
                }
            }
        }
        return stmt
    }

    /**
     * Result code 0 sends result.payload to the callback as a TaggedTask built with 7; any other
     * code sends a FailureTask carrying that code. Both go to the executor in extra.
     */
    fun onBackpressureChannelResult(result: DefaultOnBackpressureChannelResult) {
        val code = result.resultCode
        val dispatcher = extra as Executor
        val callback = payload as ResultCallback

        if (code == 0) {
            dispatcher.execute(TaggedTask(7, callback, result.payload))
            return
        }
        dispatcher.execute(FailureTask(callback, code))
    }

    /**
     * The first call reads the metadata of the TransportBackendDiscovery service and caches a map
     * in extra; later calls reuse that map even when it is empty.
     */
    fun getBackendFactory(backendName: String): CctBackendFactory? {
        if (extra == null) {
            val context: Context = payload as Context
            var metadata: BaseBundle? = null
            val name = ComponentName(context, TransportBackendDiscovery::class.java)
            try {
                val pm = context.packageManager
                if (pm == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                } else {
                    val serviceInfo = pm.getServiceInfo(name, PackageManager.GET_META_DATA)
                    if (serviceInfo != null) {
                        metadata = serviceInfo.metaData
                    } else {
                        Log.w(
                            "BackendRegistry",
                            "TransportBackendDiscovery has no service info."
                        )
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
            }
            val entries: MutableMap<String, String>
            if (metadata == null) {
                Log.w(
                    "BackendRegistry",
                    "Could not retrieve metadata, returning empty list of transport backends."
                )
                entries = Collections.emptyMap()
            } else {
                val map = HashMap<String, String>()
                // Only String values under keys starting with backend: count; each trimmed,
                // comma-separated class name maps to the key minus its 8-character prefix. E.g.
                // backend:cct = "a.B, c.D" gives a.B→cct and c.D→cct.
                for (key in metadata.keySet()) {
                    val rawClass = metadata[key]
                    if (rawClass is String && key?.startsWith("backend:") == true) {
                        val splitClasses: Array<String> = rawClass.split(",".toRegex())
                            .toTypedArray()
                        for (splitClass in splitClasses) {
                            val cls = splitClass.trim { it <= ' ' }
                            if (!cls.isEmpty()) {
                                map[cls] = key.substring(8)
                            }
                        }
                    }
                }
                entries = map
            }
            extra = entries
        }
        // backendName is looked up as a key of the cached map; a missing entry returns null
        // without logging.
        val className = (extra as MutableMap<String, String>)[backendName] ?: return null
        // Reflection failures are logged and give null, and exceptions thrown by the constructor
        // arrive as InvocationTargetException. A class that is not a CctBackendFactory makes
        // asSubclass throw a ClassCastException, which is not caught here.
        try {
            return Class.forName(className).asSubclass(
                CctBackendFactory::class.java
            ).getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    /**
     * Removes the completion source in extra from the shared pending collection while holding its
     * lock; the finished task's result is not read.
     */
    override fun onComplete(task: Task<Any?>) {
        val holder = (payload as PendingTasks)
        val taskCompletionSource = extra as TaskCompletionSource<*>
        synchronized(holder.lock) { holder.pending.remove(taskCompletionSource) }

    }
}
