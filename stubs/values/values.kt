// Stand-ins for a held value and a value computed on demand.
package values

class ValueHolder(@JvmField var current: Any?)

fun interface ValueSource {
    fun computeValue(): Any?
}
