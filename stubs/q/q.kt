// Stand-in for androidx.collection's MutableScatterSet under its short name: elements kept in
// slots, with one metadata byte a slot (below 128 = occupied, 0x80 = empty, 0xFF = the end
// sentinel), eight to a long, so the metadata can be scanned a group at a time. The field names
// a (metadata) and b (elements) are the short names of the same fields.
package q

class a0_2 {
    @JvmField var metadata: LongArray = emptyMetadata(7)
    @JvmField var elements: Array<Any?> = arrayOfNulls(7)
    @JvmField var size = 0

    val a: LongArray get() = metadata
    val b: Array<Any?> get() = elements

    /** Adds the element unless it is already held; true when added. */
    fun add(element: Any?): Boolean {
        if (indexOf(element) >= 0) return false
        if (size == elements.size) grow()
        val slot = (0 until elements.size).first { byteAt(metadata, it) == EMPTY }
        elements[slot] = element
        setByte(metadata, slot, (element.hashCode() and 0x7F).toLong())
        size++
        return true
    }

    fun a(element: Any?): Boolean = add(element)

    fun contains(element: Any?): Boolean = indexOf(element) >= 0

    /** The held elements, in slot order. */
    fun toList(): List<Any?> = (0 until elements.size).filter { byteAt(metadata, it) < 128 }.map { elements[it] }

    fun clear() {
        metadata = emptyMetadata(elements.size)
        elements.fill(null)
        size = 0
    }

    private fun indexOf(element: Any?): Int =
        (0 until elements.size).firstOrNull { byteAt(metadata, it) < 128 && elements[it] == element } ?: -1

    private fun grow() {
        val old = elements
        elements = arrayOfNulls(old.size * 2 + 1)
        metadata = emptyMetadata(elements.size)
        size = 0
        old.forEach { add(it) }
    }

    private companion object {
        const val EMPTY = 0x80L

        /** capacity is 8n - 1: n groups are scanned, the last one seven slots wide. */
        fun emptyMetadata(capacity: Int): LongArray {
            val m = LongArray((capacity + 1) / 8 + 1) { -0x7f7f7f7f7f7f7f80L }
            setByte(m, capacity, 0xFFL)
            return m
        }

        fun byteAt(m: LongArray, slot: Int): Long = (m[slot shr 3] ushr ((slot and 7) shl 3)) and 0xFF

        fun setByte(m: LongArray, slot: Int, value: Long) {
            val shift = (slot and 7) shl 3
            m[slot shr 3] = (m[slot shr 3] and (0xFFL shl shift).inv()) or (value shl shift)
        }
    }
}
