// Stand-in for androidx.collection's MutableScatterMap slots: open addressing, keys and values
// read and written by slot.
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
