// Stand-in for a StringBuilder started with a text.
package strings

object Builders {
    @JvmStatic fun startWith(text: String): StringBuilder = StringBuilder(text)
}
