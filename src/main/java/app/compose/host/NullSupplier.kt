package app.compose.host

/** No-op callback that always returns null. */
object NullSupplier : () -> Any? {
    /**
     * Every call returns null, whatever the state.
     */
    override fun invoke(): Any? = null
}
