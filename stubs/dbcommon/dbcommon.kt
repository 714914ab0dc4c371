// Stand-ins for xUtils' KeyValue and its quiet closing of a cursor.
package dbcommon

import android.database.Cursor
import org.xutils.common.util.IOUtil

typealias KeyValue = org.xutils.common.util.KeyValue

object Closer {
    @JvmStatic fun closeQuietly(cursor: Cursor) = IOUtil.closeQuietly(cursor)
}
