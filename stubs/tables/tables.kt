// Stand-ins for xUtils' table entity: a table's name, whether it exists, its database manager.
package tables

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.xutils.ex.DbException

class TableManager(@JvmField val db: SQLiteDatabase) {
    fun rawQuery(sql: String): Cursor? = db.rawQuery(sql, null)
}

class TableInfo(@JvmField val manager: TableManager, @JvmField val name: String) {
    @Throws(DbException::class)
    fun exists(): Boolean = try {
        manager.db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(name)).use {
            it.moveToFirst() && it.getInt(0) > 0
        }
    } catch (e: Throwable) {
        throw DbException(e)
    }
}
