// Stand-in for androidx.collection's MutableObjectList: a growable list with its array and size.
package lists

class GrowableList(capacity: Int) {
    @JvmField var items: Array<Any?> = arrayOfNulls(capacity)
    @JvmField var size = 0

    fun add(element: Any?): Boolean {
        if (size == items.size) items = items.copyOf(size * 2 + 1)
        items[size++] = element
        return true
    }
}
