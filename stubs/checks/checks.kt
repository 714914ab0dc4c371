// Stand-in for Compose's throwIllegalStateException.
package checks

object Guard {
    @JvmStatic fun failState(message: String): Nothing = throw IllegalStateException(message)
}
