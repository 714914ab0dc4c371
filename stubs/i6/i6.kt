// Stand-ins for the stdlib's sequence functions under short names: generateSequence (n_2.b),
// mapNotNull (q_2.d) and firstOrNull (q_2.c).
package i6

object n_2 {
    @JvmStatic fun <T : Any> b(seed: T?, next: (T) -> T?): Sequence<T> = generateSequence(seed, next)
}

object q_2 {
    @JvmStatic fun <T, R : Any> d(sequence: Sequence<T>, transform: (T) -> R?): Sequence<R> = sequence.mapNotNull(transform)
    @JvmStatic fun <T> c(sequence: Sequence<T>): T? = sequence.firstOrNull()
}
