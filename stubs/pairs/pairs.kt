// Stand-ins for a pair of ints and its packed form (two ints in one long).
package pairs

class IntPair(@JvmField val first: Int, @JvmField val second: Int)

class PackedPair(@JvmField val packedValue: Long)
