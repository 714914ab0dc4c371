// Stand-in for xUtils' WhereBuilder: the parts of a WHERE condition, joined with AND.
package conditions

class WhereClause {
    @JvmField val parts = ArrayList<String>()

    fun expr(part: String): WhereClause = apply { parts.add(part) }

    override fun toString(): String = parts.joinToString(" AND ")
}
