// Stand-in for Compose runtime's ScatterSetWrapper: a read-only Set view of a q.a0_2, kept in a.
package i0

class f_2(@JvmField val a: q.a0_2) : AbstractSet<Any?>() {
    override val size: Int get() = a.size
    override fun contains(element: Any?): Boolean = a.contains(element)
    override fun iterator(): Iterator<Any?> = a.toList().iterator()
}
