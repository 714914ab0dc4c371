// Stand-ins for the stdlib's LazyThreadSafetyMode and lazy().
package lazyinit

typealias InitMode = LazyThreadSafetyMode

object LazyValues {
    @JvmStatic fun of(initializer: () -> Any?): Any = lazy(LazyThreadSafetyMode.NONE, initializer)
}
