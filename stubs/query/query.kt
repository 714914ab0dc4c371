// Stand-in for xUtils' Selector parts: what a select reads (table, where, order, limit).
package query

class Selection(
    @JvmField val table: Any,
    @JvmField val where: Any? = null,
    @JvmField val orderBy: Any? = null,
    @JvmField val limit: Int = 0,
)
