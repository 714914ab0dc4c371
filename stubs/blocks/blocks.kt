// Stand-in for a flow operator's condition block.
package blocks

typealias ConditionBlock = suspend (Any?) -> Boolean
