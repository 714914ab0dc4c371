// Stand-ins for support helpers: node helpers (requireCoordinator, pop), reading a cursor row
// (as xUtils' DbModel), and the task that hands a result to its callback.
package support

import android.database.Cursor
import chain.ChainNode
import org.xutils.db.table.DbModel
import tree.LayerCoordinator
import vectors.GrowVector

object NodeSupport {
    /**
     * kind is ignored here, while Compose uses it to step to the wrapped coordinator when this
     * node is its coordinator's tail.
     */
    @JvmStatic fun requireCoordinator(node: ChainNode, kind: Int): LayerCoordinator =
        node.coordinator ?: node.node?.innerCoordinator ?: throw IllegalStateException("Node is not attached to a coordinator")

    @JvmStatic fun popOrNull(vector: GrowVector<ChainNode>?): ChainNode? = nodes.NodeUtils.popOrNull(vector)
}

object CursorSupport {
    /** The row's columns by name, read as text. */
    @JvmStatic fun readRow(cursor: Cursor): Any? {
        val row = DbModel()
        for (i in 0 until cursor.columnCount) row.add(cursor.getColumnName(i), cursor.getString(i))
        return row
    }
}

/** Hands the result to the callback. */
class TaggedTask(@JvmField val kind: Int, @JvmField val callback: callbacks.ResultCallback, @JvmField val result: Any?) : Runnable {
    override fun run() = callback.onResult(result)
}
