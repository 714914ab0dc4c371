// Stand-in for Compose runtime's MutableVector: a growable array whose content is read directly.
// ObjectVector is the same class.
package vectors

class GrowVector<T>(@JvmField var content: Array<T?>) {
    @JvmField var size = 0

    fun add(element: T): Boolean {
        if (size == content.size) content = content.copyOf(size * 2 + 1)
        content[size++] = element
        return true
    }

    fun removeAt(index: Int): T? {
        val removed = content[index]
        System.arraycopy(content, index + 1, content, index, size - index - 1)
        content[--size] = null
        return removed
    }

    fun isNotEmpty(): Boolean = size != 0
}

typealias ObjectVector = GrowVector<chain.ChainNode>
