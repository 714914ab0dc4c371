// Stand-in for a size packed in a long (Compose's Size: two float bits).
package geometry

class PackedSize(@JvmField val packedValue: Long) {
    companion object {
        const val UNSPECIFIED = 0x7FC00000_7FC00000L

        @JvmStatic
        fun isEmpty(packed: Long): Boolean {
            if (packed == UNSPECIFIED) throw IllegalStateException("Size is unspecified")
            return Float.fromBits((packed ushr 32).toInt()) <= 0f || Float.fromBits(packed.toInt()) <= 0f
        }
    }
}
