// Stand-in for xUtils' column converters: the database type a Java type is stored as.
package converters

import org.xutils.db.converter.ColumnConverter
import org.xutils.db.converter.ColumnConverterFactory
import org.xutils.db.sqlite.ColumnDbType

class TypeConverter(@JvmField val converter: ColumnConverter<*>) {
    fun columnDbType(): ColumnDbType = converter.columnDbType
}

object ColumnConverters {
    @JvmStatic fun forType(type: Class<*>): TypeConverter = TypeConverter(ColumnConverterFactory.getColumnConverter(type))
}
