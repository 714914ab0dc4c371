package app.core

import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.text.SpannableString
import android.widget.EditText
import androidx.emoji2.text.SpannableBuilder
import callbacks.ResultCallback
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.tasks.TaskCompletionSource
import conditions.WhereClause
import graphics.LayerProvider
import inject.PendingTasks
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import layers.Layer
import layout.PositionAwareNode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xutils.common.util.KeyValue
import org.xutils.db.Selector
import org.xutils.db.table.DbModel
import platform.PlatformOwner
import query.Selection
import results.DefaultOnBackpressureChannelResult
import tables.TableInfo
import tables.TableManager
import text.GlyphInfo
import text.SpannableText
import tree.DelegatingNode
import tree.LayerCoordinator
import tree.TreeNode

@RunWith(RobolectricTestRunner::class)
class TaggedHolderTest {
    @Test
    fun selectsFromARealTableAndBindsArgumentsByType() {
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE items (id INTEGER, name TEXT)")
        for (i in 1..3) db.execSQL("INSERT INTO items VALUES (?, ?)", arrayOf(i, "n$i"))
        val manager = TableManager(db)
        val select = TaggedHolder(3, arrayOf("id", "name"), Selection(TableInfo(manager, "items"), WhereClause().expr("id > 1"), arrayListOf(Selector.OrderBy("id", true)), 10))
        assertEquals("SELECT id,name FROM \"items\" WHERE id > 1 ORDER BY \"id\" DESC LIMIT 10 OFFSET 0", select.toString())
        assertEquals(listOf("n3", "n2"), select.query()!!.map { (it as DbModel).getString("name") })
        val twoOrders = TaggedHolder(3, arrayOf("name"), Selection(TableInfo(manager, "items"), orderBy = arrayListOf(Selector.OrderBy("name", true), Selector.OrderBy("id", false))))
        assertEquals("SELECT name FROM \"items\" ORDER BY \"name\" DESC,\"id\" ASC", twoOrders.toString())
        assertEquals(listOf("n3", "n2", "n1"), twoOrders.query()!!.map { (it as DbModel).getString("name") })
        assertEquals("SELECT * FROM \"items\"", TaggedHolder(3, emptyArray<String>(), Selection(TableInfo(manager, "items"), WhereClause())).toString())
        assertNull(TaggedHolder(3, emptyArray<String>(), Selection(TableInfo(manager, "missing"))).query())

        db.execSQL("CREATE TABLE t (a, b, c, d, e)")
        val args = arrayListOf(KeyValue("a", 5L), KeyValue("b", 2.5), KeyValue("c", "x"), KeyValue("d", byteArrayOf(1)), KeyValue("e", null))
        TaggedHolder(0, "INSERT INTO t VALUES (?, ?, ?, ?, ?)", args).compileWithArgs(db)!!.executeInsert()
        db.rawQuery("SELECT typeof(a), typeof(b), typeof(c), typeof(d), typeof(e) FROM t", null).use {
            it.moveToFirst()
            assertEquals(listOf("integer", "real", "text", "blob", "null"), (0..4).map(it::getString))
        }
    }

    @Test
    fun jsonBodyCountsUtf8Bytes() {
        val body = TaggedHolder("{\"é\":1}", 7)
        assertEquals(8L, body.contentLength())
        assertEquals("application/json;charset=UTF-8", body.getContentType())
        val out = ByteArrayOutputStream().also(body::writeTo)
        assertArrayEquals("{\"é\":1}".toByteArray(), out.toByteArray())
    }

    @Test
    fun backendRegistryReadsManifestMetaDataOnce() {
        val context = RuntimeEnvironment.getApplication()
        // The app's manifest declares the cct backend.
        assertTrue(TaggedHolder(context).getBackendFactory("cct") is CctBackendFactory)
        val service = ServiceInfo().apply {
            packageName = context.packageName
            name = TransportBackendDiscovery::class.java.name
            metaData = Bundle().apply {
                putString("backend:" + CctBackendFactory::class.java.name, "cct, ,legacy")
                putString("backend:x.Missing", "gone")
            }
        }
        shadowOf(context.packageManager).addOrUpdateService(service)
        val registry = TaggedHolder(context)
        assertTrue(registry.getBackendFactory("cct") is CctBackendFactory)
        assertTrue(registry.getBackendFactory("legacy") is CctBackendFactory)
        assertNull(registry.getBackendFactory("gone"))
        assertNull(registry.getBackendFactory("none"))
        service.metaData.clear()
        assertTrue(registry.getBackendFactory("cct") is CctBackendFactory)
    }

    @Test
    fun flowKinds() = runBlocking {
        // 12: the start action emits first, then the chained source.
        val start: suspend (FlowCollector<Any?>) -> Unit = { it.emit(0) }
        assertEquals(listOf(0, 1, 2), TaggedHolder(12, start, flowOf(1, 2)).toList())
        // 13: an upstream failure goes to the handler; a failure of the collector is rethrown.
        val failing = flow { emit(1); throw IOException("up") }
        val handler: suspend (FlowCollector<Any?>, Throwable) -> Unit = { sink, e -> sink.emit(e.message) }
        assertEquals(listOf(1, "up"), TaggedHolder(13, failing, handler).toList())
        val downstream = runCatching { TaggedHolder(13, flowOf(1), handler).collect { throw IllegalStateException("down") } }
        assertEquals("down", downstream.exceptionOrNull()?.message)
        // 14: drops values while the predicate holds; else: takes values while the condition holds.
        val below2: suspend (Any?) -> Boolean = { (it as Int) < 2 }
        val dropped = TaggedHolder(flowOf(1, 2, 3, 1), below2 as kotlin.jvm.functions.Function2<*, *, *>)
        assertEquals(listOf(2, 3, 1), dropped.toList())
        val below3: suspend (Any?) -> Boolean = { (it as Int) < 3 }
        assertEquals(listOf(2), TaggedHolder(5, dropped, below3).toList())
    }

    @Test
    fun matchResultOverItsMatcher() {
        val matcher = Regex("a(b)?").toPattern().matcher("ab a")
        matcher.find()
        val match = TaggedHolder(matcher, "ab a")
        assertEquals(listOf("ab", "b"), match.groupValues)
        assertEquals(0..1, match.range)
        val next = match.next()!!
        assertEquals(listOf("a", ""), next.groupValues)
        assertNull(next.groups[1])
        assertNull(next.next())
    }

    @Test
    fun marksSpansAndHandsOutLayers() {
        val marker = TaggedHolder(9, null, null)
        assertTrue(marker.markSpan("ab", 0, 1, GlyphInfo(4)))
        assertNull(marker.payload)
        marker.markSpan("ab", 0, 1, GlyphInfo(0))
        marker.markSpan("ab", 1, 2, GlyphInfo(0))
        val marked = (marker.getTarget() as SpannableText).text
        assertTrue(marked is SpannableString)
        assertEquals(2, marked.getSpans(0, 2, Any::class.java).size)
        // 17: an EditText's editable text is made with the layout's change-watcher class.
        val editText = EditText(RuntimeEnvironment.getApplication())
        TaggedHolder(editText)
        editText.setText("hi")
        assertTrue(editText.text is SpannableBuilder)

        val released = mutableListOf<Layer>()
        val provider = object : LayerProvider {
            override fun obtain() = Layer()
            override fun release(layer: Layer) { released += layer }
        }
        assertThrows(IllegalStateException::class.java) { TaggedHolder(25, false).obtain() }
        val pool = TaggedHolder(25, false).also { it.extra = provider }
        val layers = listOf(pool.obtain(), pool.obtain())
        pool.releaseAll()
        pool.releaseAll()
        assertEquals(layers, released)
    }

    @Test
    fun depthSortedNodeSetsAndPositionTraversal() {
        val sets = TaggedHolder(20)
        val root = TreeNode().also { it.owner = PlatformOwner() }
        val child = TreeNode().also(root::addChild)
        sets.moveNode(child, false)
        sets.moveNode(root, true)
        assertEquals(listOf(root, child), ((sets.extra as TaggedHolder).extra as java.util.TreeSet<*>).toList())
        assertTrue(sets.hasPendingNodes())
        assertTrue((sets.extra as TaggedHolder).removeNode(child) && (sets.extra as TaggedHolder).removeNode(root))
        assertTrue((sets.payload as TaggedHolder).removeNode(root))
        assertFalse(sets.hasPendingNodes())
        assertThrows(IllegalStateException::class.java) { TaggedHolder(19).addNode(TreeNode()) }

        // Nodes with the 0x100 bit, directly or as delegates, hear of their position.
        val positioned = mutableListOf<String>()
        class Aware(val id: String) : chain.ChainNode(), PositionAwareNode {
            init { kindSet = 256; aggregateChildKindSet = 256 }
            override fun onPositioned(coordinates: LayerCoordinator) { positioned += id }
        }
        val delegating = DelegatingNode().apply {
            kindSet = 256; aggregateChildKindSet = 256
            firstDelegate = Aware("d1").also { it.node = root; it.child = Aware("d2").also { d -> d.node = root } }
        }
        root.chain.head = Aware("head").also { it.node = root; it.child = delegating }
        child.chain.head = Aware("child").also { it.node = child }
        for (n in listOf(root, child)) { n.delegate.measurePass.isPlaced = true; n.needsPositionDispatch = true }
        TaggedHolder.traverseNodes(root)
        assertEquals(listOf("head", "d2", "d1", "child"), positioned)
        assertFalse(root.needsPositionDispatch || child.needsPositionDispatch)
    }

    @Test
    fun dispatchesResultsAndCompletesTasks() {
        val calls = mutableListOf<Any?>()
        val callback = object : ResultCallback {
            override fun onResult(result: Any?) { calls += result }
            override fun onFailure(code: Int) { calls += "failed $code" }
        }
        val queued = mutableListOf<Runnable>()
        val dispatcher = TaggedHolder(0, callback, java.util.concurrent.Executor { queued += it })
        dispatcher.onBackpressureChannelResult(DefaultOnBackpressureChannelResult(0, "data"))
        dispatcher.onBackpressureChannelResult(DefaultOnBackpressureChannelResult(3, null))
        assertTrue(calls.isEmpty())
        queued.forEach(Runnable::run)
        assertEquals(listOf("data", "failed 3"), calls)

        val pending = PendingTasks()
        val source = TaskCompletionSource<Any?>()
        pending.pending += source
        TaggedHolder(0, pending, source).onComplete(source.task)
        assertTrue(pending.pending.isEmpty())
    }
}
