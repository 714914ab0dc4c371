// Stand-in for MMKV (com.tencent:mmkv). The served library's native store is built for Android
// devices and does not load on the JVM, so this is a small working store with only the members the
// app calls: each ID is its own map, written through to a file under the root given to initialize.
package com.tencent.mmkv

import android.content.Context
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

class MMKV private constructor(private val file: File) {
    private val values = LinkedHashMap<String, Any>()

    init {
        if (file.exists()) DataInputStream(file.inputStream().buffered()).use { input ->
            repeat(input.readInt()) {
                val key = input.readString()
                values[key] = when (input.readByte().toInt()) {
                    0 -> input.readString()
                    1 -> input.readInt()
                    2 -> input.readLong()
                    3 -> input.readFloat()
                    4 -> input.readDouble()
                    5 -> input.readBoolean()
                    else -> ByteArray(input.readInt()).also { input.readFully(it) }
                }
            }
        }
    }

    private fun save() {
        file.parentFile?.mkdirs()
        DataOutputStream(file.outputStream().buffered()).use { out ->
            out.writeInt(values.size)
            for ((key, value) in values) {
                out.writeString(key)
                when (value) {
                    is String -> { out.writeByte(0); out.writeString(value) }
                    is Int -> { out.writeByte(1); out.writeInt(value) }
                    is Long -> { out.writeByte(2); out.writeLong(value) }
                    is Float -> { out.writeByte(3); out.writeFloat(value) }
                    is Double -> { out.writeByte(4); out.writeDouble(value) }
                    is Boolean -> { out.writeByte(5); out.writeBoolean(value) }
                    is ByteArray -> { out.writeByte(6); out.writeInt(value.size); out.write(value) }
                }
            }
        }
    }

    // Strings as UTF-8 bytes with an int length: writeUTF holds at most 64 KB.
    private fun DataInputStream.readString(): String = String(ByteArray(readInt()).also { readFully(it) }, Charsets.UTF_8)
    private fun DataOutputStream.writeString(value: String) =
        value.toByteArray(Charsets.UTF_8).let { writeInt(it.size); write(it) }

    /**
     * Rewrites the whole file on every change, while MMKV appends to a memory-mapped file.
     */
    private fun put(key: String, value: Any): Boolean = synchronized(this) { values[key] = value; save(); true }
    /**
     * A value stored under another type gives the default here, while MMKV keeps no type with a
     * value and reads the bytes as asked.
     */
    private inline fun <reified T> get(key: String): T? = synchronized(this) { values[key] as? T }

    fun encode(key: String, value: String?): Boolean =
        if (value == null) { removeValueForKey(key); true } else put(key, value)
    fun encode(key: String, value: Int): Boolean = put(key, value)
    fun encode(key: String, value: Long): Boolean = put(key, value)
    fun encode(key: String, value: Float): Boolean = put(key, value)
    fun encode(key: String, value: Double): Boolean = put(key, value)
    fun encode(key: String, value: Boolean): Boolean = put(key, value)
    fun encode(key: String, value: ByteArray?): Boolean =
        if (value == null) { removeValueForKey(key); true } else put(key, value)

    fun decodeString(key: String, defaultValue: String?): String? = get<String>(key) ?: defaultValue
    fun decodeInt(key: String, defaultValue: Int): Int = get<Int>(key) ?: defaultValue
    fun decodeLong(key: String, defaultValue: Long): Long = get<Long>(key) ?: defaultValue
    fun decodeFloat(key: String, defaultValue: Float): Float = get<Float>(key) ?: defaultValue
    fun decodeDouble(key: String, defaultValue: Double): Double = get<Double>(key) ?: defaultValue
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = get<Boolean>(key) ?: defaultValue
    fun decodeBytes(key: String, defaultValue: ByteArray?): ByteArray? = get<ByteArray>(key) ?: defaultValue

    // The SharedPreferences-style members the app calls.
    fun getString(key: String, defValue: String?): String? = decodeString(key, defValue)
    fun putString(key: String, value: String?): MMKV = apply { encode(key, value) }
    fun putBoolean(key: String, value: Boolean): MMKV = apply { encode(key, value) }

    fun containsKey(key: String): Boolean = synchronized(this) { values.containsKey(key) }
    fun allKeys(): Array<String>? = synchronized(this) { values.keys.toTypedArray().takeIf { it.isNotEmpty() } }
    fun count(): Long = synchronized(this) { values.size.toLong() }
    /**
     * This is the exact byte count of the file, while MMKV's file grows in whole pages.
     */
    fun totalSize(): Long = if (file.exists()) file.length() else 0L
    fun removeValueForKey(key: String) = synchronized(this) { if (values.remove(key) != null) save() }
    fun removeValuesForKeys(keys: Array<String>) = synchronized(this) { keys.forEach { values.remove(it) }; save() }
    fun clearAll() = synchronized(this) { values.clear(); save() }
    fun sync() = synchronized(this) { save() }

    companion object {
        private var rootDir: File? = null
        private val instances = HashMap<String, MMKV>()

        @JvmStatic
        fun initialize(context: Context): String = synchronized(instances) {
            val root = File(context.filesDir, "mmkv")
            if (root != rootDir) instances.clear()
            rootDir = root
            root.absolutePath
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = mmkvWithID("mmkv.default")

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = synchronized(instances) {
            val root = rootDir ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            instances.getOrPut(mmapID) { MMKV(File(root, mmapID)) }
        }
    }
}
