// Stand-in for the stdlib's group collection of a regex match (internal to kotlin.text): the groups
// of a Matcher's current match, by index or by name.
package regex

import java.util.regex.Matcher

class MatcherGroups(private val matcher: Matcher) : AbstractCollection<MatchGroup?>(), MatchNamedGroupCollection {
    override val size: Int get() = matcher.groupCount() + 1
    override fun iterator(): Iterator<MatchGroup?> = (0 until size).map { get(it) }.iterator()
    override fun get(index: Int): MatchGroup? =
        matcher.group(index)?.let { MatchGroup(it, matcher.start(index) until matcher.end(index)) }
    override fun get(name: String): MatchGroup? =
        matcher.group(name)?.let { MatchGroup(it, matcher.start(name) until matcher.end(name)) }
}
