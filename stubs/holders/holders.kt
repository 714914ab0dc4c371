// Stand-in for a value tagged with an int.
package holders

class TaggedValue(@JvmField val tag: Int)
