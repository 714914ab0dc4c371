// Stand-ins for androidx.collection's MutableScatterMap slots (open addressing, keys and values read
// and written by slot) and MutableScatterSet, whose metadata and elements its users read directly
// (the library keeps them internal). In the set, elements are kept in slots with one metadata byte a
// slot (below 128 = occupied, 0x80 = empty, 0xFF = the end sentinel), eight to a long, so the
// metadata can be scanned a group at a time.
package hashing

class HashTableMap(capacity: Int) {
    @JvmField var keys: Array<Any?> = arrayOfNulls(Integer.highestOneBit(capacity.coerceAtLeast(4) * 2) * 2)
    @JvmField var values: Array<Any?> = arrayOfNulls(keys.size)

    /** The slot holding key, or the complement of the free slot where it goes. */
    fun findInsertIndex(key: Any): Int {
        var slot = (key.hashCode() and 0x7fffffff) % keys.size
        while (true) {
            val k = keys[slot] ?: return slot.inv()
            if (k == key) return slot
            slot = (slot + 1) % keys.size
        }
    }
}

class MutableScatterSet {
    @JvmField var metadata: LongArray = emptyMetadata(7)
    @JvmField var elements: Array<Any?> = arrayOfNulls(7)
    @JvmField var size = 0

    /** Adds the element unless it is already held; true when added. */
    fun add(element: Any?): Boolean {
        if (indexOf(element) >= 0) return false
        if (size == elements.size) grow()
        // This takes the first empty slot and fills every slot before growing, while androidx's
        // MutableScatterSet places an element by its hash, probing a group at a time, and grows
        // once about seven eighths of the slots are used.
        val slot = (0 until elements.size).first { byteAt(metadata, it) == EMPTY }
        elements[slot] = element
        setByte(metadata, slot, (element.hashCode() and 0x7F).toLong())
        size++
        return true
    }


    fun contains(element: Any?): Boolean = indexOf(element) >= 0

    /** The held elements, in slot order. */
    fun toList(): List<Any?> = (0 until elements.size).filter { byteAt(metadata, it) < 128 }.map { elements[it] }

    fun clear() {
        metadata = emptyMetadata(elements.size)
        elements.fill(null)
        size = 0
    }

    /**
     * Every slot is scanned in turn, while the library probes only from the group that the hash
     * picks.
     */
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
