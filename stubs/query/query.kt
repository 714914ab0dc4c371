// Stand-ins for xUtils' Selector parts: what a select reads (table, where, order, limit) and its
// ORDER BY clause (xUtils' own Selector.OrderBy).
package query

typealias OrderClause = org.xutils.db.Selector.OrderBy

class Selection(
    @JvmField val table: Any,
    @JvmField val where: Any? = null,
    @JvmField val orderBy: Any? = null,
    @JvmField val limit: Int = 0,
)
