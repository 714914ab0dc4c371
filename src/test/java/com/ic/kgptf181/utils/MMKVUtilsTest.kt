/*
 * Tests MMKVUtils over real MMKV files. It covers typed round trips with defaults for missing
 * keys, a value over 64 KB read back after a simulated relaunch, JSON storage for batches, objects
 * and lists, and key management on named instances next to the default one. Instances are keyed by
 * mmap ID, so the same key can hold separate values in "named" and in the default instance.
 */
package com.ic.kgptf181.utils

import com.tencent.mmkv.MMKV
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MMKVUtilsTest {
    /**
     * Every parameter has a default, so Kotlin also generates a no-argument constructor for the
     * class.
     */
    data class Point(val x: Int = 0, val y: Int = 0)

    @Test
    fun typedValuesRoundTripWithDefaultsForMissingKeys() {
        assertTrue(MMKVUtils.putString("s", "text"))
        MMKVUtils.putInt("i", 7)
        MMKVUtils.putLong("l", 8L)
        MMKVUtils.putFloat("f", 1.5f)
        MMKVUtils.putDouble("d", 2.5)
        MMKVUtils.putBoolean("b", true)
        MMKVUtils.putByteArray("a", byteArrayOf(1, 2))
        assertEquals("text", MMKVUtils.getString("s"))
        assertEquals(7, MMKVUtils.getInt("i"))
        assertEquals(8L, MMKVUtils.getLong("l"))
        assertEquals(1.5f, MMKVUtils.getFloat("f"), 0f)
        assertEquals(2.5, MMKVUtils.getDouble("d"), 0.0)
        assertTrue(MMKVUtils.getBoolean("b"))
        assertArrayEquals(byteArrayOf(1, 2), MMKVUtils.getByteArray("a"))
        assertEquals("none", MMKVUtils.getString("missing", "none"))
        assertEquals(3, MMKVUtils.getInt("missing", 3))
        /**
         * A missing object key gives null, not a default instance.
         */
        assertNull(MMKVUtils.getObject("missing", Point::class.java))
    }

    @Test
    fun aValueOver64KbAndOneBesideItAreReadBackAfterARelaunch() {
        // "é" takes two bytes in UTF-8, so 70,000 of them make 140,000 bytes, well past 64 KB.
        val large = "é".repeat(70_000)
        assertTrue(MMKVUtils.putString("large", large, "big"))
        MMKVUtils.putString("small", "kept", "big")
        // A relaunch: the next MMKV of that ID reads its file.
        (MMKV::class.java.getDeclaredField("instances").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Both keys must come back from the file, so the large value cannot hide or overwrite the
        // small one written after it.
        assertEquals(large, MMKVUtils.getString("large", mmapID = "big"))
        assertEquals("kept", MMKVUtils.getString("small", mmapID = "big"))
    }

    @Test
    fun batchObjectsAndListsAreStoredAsJsonWhereNoTypeFits() {
        // The Int goes in as a typed int, while the Point has no matching type and is stored as
        // JSON.
        assertTrue(MMKVUtils.putBatch(mapOf("n" to 1, "p" to Point(1, 2))))
        assertEquals(1, MMKVUtils.getInt("n"))
        assertEquals(Point(1, 2), MMKVUtils.getObject("p", Point::class.java))
        MMKVUtils.putObject("o", Point(3, 4))
        assertEquals(Point(3, 4), MMKVUtils.getObject("o", Point::class.java))
        MMKVUtils.putList("list", listOf("a", "b"))
        // A list is stored as its JSON text, so it reads back through getString.
        assertEquals("[\"a\",\"b\"]", MMKVUtils.getString("list"))
    }

    @Test
    fun removeContainsKeysCountAndNamedInstances() {
        MMKVUtils.putString("k1", "v", "named")
        MMKVUtils.putString("k2", "v", "named")
        MMKVUtils.putString("k3", "v", "named")
        // The same key in the default instance is separate from k1 in "named".
        MMKVUtils.putString("k1", "default")
        assertEquals(3L, MMKVUtils.count("named"))
        assertTrue(MMKVUtils.containsKey("k2", "named"))
        assertEquals("default", MMKVUtils.getString("k1"))
        assertTrue(MMKVUtils.remove("k1", "named"))
        assertTrue(MMKVUtils.removeKeys(arrayOf("k2"), "named"))
        assertEquals(listOf("k3"), MMKVUtils.getAllKeys("named")!!.toList())
        assertTrue(MMKVUtils.sync("named"))
        assertTrue(MMKVUtils.totalSize("named") > 0)
        // clearAll clears only the default instance. "named" keeps k3, so its count is 3 minus 2
        // removed, which is 1.
        assertTrue(MMKVUtils.clearAll())
        assertFalse(MMKVUtils.containsKey("k1"))
        assertEquals(1L, MMKVUtils.count("named"))
    }
}
