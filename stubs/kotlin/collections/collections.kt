// Stand-ins for stdlib collection helpers under short names: listOf (x_2.e, w_2.a), filling an
// array range with null (u_2.j), and the group collection of a regex match (h_2).
package kotlin.collections

import java.util.regex.Matcher

object x_2 {
    @JvmStatic fun <T> e(elements: Array<out T>): List<T> = listOf(*elements)
}

object w_2 {
    @JvmStatic fun <T> a(element: T): List<T> = listOf(element)
}

object u_2 {
    @JvmStatic fun j(array: Array<Any?>, fromIndex: Int, toIndex: Int) = array.fill(null, fromIndex, toIndex)
}

/**
 * The groups of the match held by owner (its public field payload is the Matcher), by index or by
 * name. The field is read by reflection: a kotlin.* class must name no app class, as a test sandbox
 * loads kotlin.* from its parent class loader.
 */
class h_2(private val owner: MatchResult, @JvmField val kind: Int) : AbstractCollection<MatchGroup?>(), MatchNamedGroupCollection {
    private val matcher: Matcher get() = owner.javaClass.getField("payload").get(owner) as Matcher

    override val size: Int get() = matcher.groupCount() + 1

    override fun iterator(): Iterator<MatchGroup?> = (0 until size).map { get(it) }.iterator()

    override fun get(index: Int): MatchGroup? =
        matcher.group(index)?.let { MatchGroup(it, matcher.start(index) until matcher.end(index)) }

    override fun get(name: String): MatchGroup? =
        matcher.group(name)?.let { MatchGroup(it, matcher.start(name) until matcher.end(name)) }
}
