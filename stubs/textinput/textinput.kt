// Stand-in for a text input session: its generation and the shared generation counter.
package textinput

class TextInputState(@JvmField val generation: Int, @JvmField val generationState: Counter)

class Counter(private var value: Int) {
    fun currentValue(): Int = value
    fun updateValue(newValue: Int) { value = newValue }
}
