/*
 * Wraps Tencent MMKV key-value storage behind one singleton that stores and reads primitives,
 * strings, byte arrays and Gson-serialized objects. Every public method follows the same path: it
 * picks a store from the optional mmapID, calls one MMKV operation, and catches any exception. On
 * failure it logs through LogUtils and returns a fallback: false, null, 0L or the caller's
 * default. Objects and lists go to JSON and are stored as ordinary strings through putString, and
 * getObject reads them back through getString. The key-name constants hold no state and only name
 * entries for callers.
 */
package com.ic.kgptf181.utils

import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/**
 * MMKV 存储工具类
 * 提供高效的键值对存储功能
 */
object MMKVUtils {
    /**
     * Tag passed to each LogUtils.e call in the catch blocks below.
     */
    private const val TAG = "MMKVUtils"
    /**
     * Gson instance shared by getObject, putList, putObject and the fallback branch of putBatch,
     * so these all use the same serialization settings.
     */
    private val gson = Gson()

    /**
     * 本地服务器URL
     */
    const val LOCALHOST_URL = "LOCALHOST_URL"

    /**
     * 当前URL
     */
    const val CURRENT_URL = "CURRENT_URL"

    /**
     * 用户是否首次打开程序
     */
    const val FIRST_USER = "FIRST_USER"

    /**
     * KC 样式
     */
    const val KC_STYLE = "KC_STYLE"

    /**
     * KC 语言
     */
    const val KC_LANGUAGE = "KC_LANGUAGE"

    /**
     * 外部协议携带的信息
     */
    const val SCHEME_INFO = "SCHEME_INFO"

    /**
     * 获取默认 MMKV 实例
     */
    private fun getDefaultMMKV(): MMKV {
        // Backs every call whose mmapID is null or empty; this MMKV call throws if MMKV has not
        // been initialized, and each caller's catch then returns its fallback.
        return MMKV.defaultMMKV()
    }

    /**
     * 获取指定名称的 MMKV 实例
     */
    private fun getMMKV(mmapID: String): MMKV {
        // Each distinct id opens its own store, so keys written under one mmapID are not seen
        // through another id or through the default store.
        return MMKV.mmkvWithID(mmapID)
    }

    /**
     * 清空所有数据
     */
    fun clearAll(mmapID: String? = null): Boolean {
        return try {
            // This instance choice repeats in every method: both null and "" select the default
            // store, so an empty id never opens a separately named store.
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // Wipes every key of the chosen store only. The result is a fixed true once the call
            // returns, because MMKV's clearAll gives back no status.
            mmkv.clearAll()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "清空所有数据失败", e)
            false
        }
    }

    /**
     * 检查 key 是否存在
     */
    fun containsKey(key: String, mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // A false result means either that the key is absent or that the lookup threw, and
            // callers cannot tell these two cases apart.
            mmkv.containsKey(key)
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查键是否存在失败: key=$key", e)
            false
        }
    }

    /**
     * 获取所有 key
     */
    fun getAllKeys(mmapID: String? = null): Array<String>? {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // Returns null only from the catch branch, so a null result means failure, not an
            // empty store.
            mmkv.allKeys()
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取所有键失败", e)
            null
        }
    }

    /**
     * 获取布尔值
     */
    fun getBoolean(key: String, defaultValue: Boolean = false, mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // MMKV hands back defaultValue when the key is missing, so a missing key and a failed
            // read both yield the caller's default.
            mmkv.decodeBool(key, defaultValue)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取布尔值失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 获取字节数组
     */
    fun getByteArray(key: String, defaultValue: ByteArray? = null, mmapID: String? = null): ByteArray? {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // With the default null, a missing key and a failed read both return null.
            mmkv.decodeBytes(key, defaultValue)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取字节数组失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 获取双精度浮点数
     */
    fun getDouble(key: String, defaultValue: Double = 0.0, mmapID: String? = null): Double {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            mmkv.decodeDouble(key, defaultValue)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取双精度浮点数失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 获取浮点数
     */
    fun getFloat(key: String, defaultValue: Float = 0f, mmapID: String? = null): Float {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            mmkv.decodeFloat(key, defaultValue)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取浮点数失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 获取整数
     */
    fun getInt(key: String, defaultValue: Int = 0, mmapID: String? = null): Int {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            mmkv.decodeInt(key, defaultValue)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取整数失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 获取长整数
     */
    fun getLong(key: String, defaultValue: Long = 0L, mmapID: String? = null): Long {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            mmkv.decodeLong(key, defaultValue)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取长整数失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 获取对象（从 JSON 字符串反序列化）
     */
    fun <T> getObject(
        key: String,
        clazz: Class<T>,
        mmapID: String? = null
    ): T? {
        return try {
            // Reads with "" as the default, so a missing key, a stored empty string and a failed
            // read all end as null. For example, after putString("k", "") the call getObject("k",
            // Foo::class.java) returns null, not a Foo.
            val json = getString(key, "", mmapID)
            if (json.isEmpty()) {
                null
            } else {
                // JSON that does not fit clazz, or malformed text, throws inside Gson; the catch
                // below turns that into null.
                gson.fromJson(json, clazz)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取对象失败: key=$key", e)
            null
        }
    }

    /**
     * 获取字符串
     */
    fun getString(key: String, defaultValue: String = "", mmapID: String? = null): String {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // decodeString can return null, and the elvis operator keeps the non-null String
            // return type by using defaultValue instead.
            mmkv.decodeString(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取字符串失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 批量存储数据
     */
    fun putBatch(data: Map<String, Any>, mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // The result of each encode is ignored, so this returns true even if an individual
            // write reported false. If a value throws partway through, the entries already written
            // stay stored and the method returns false. Types not listed, such as Short, fall to
            // the Gson branch: a Short 5 is stored as the string "5" and can be read only with
            // getString or getObject.
            data.forEach { (key, value) ->
                when (value) {
                    is String -> mmkv.encode(key, value)
                    is Int -> mmkv.encode(key, value)
                    is Long -> mmkv.encode(key, value)
                    is Float -> mmkv.encode(key, value)
                    is Double -> mmkv.encode(key, value)
                    is Boolean -> mmkv.encode(key, value)
                    is ByteArray -> mmkv.encode(key, value)
                    else -> mmkv.encode(key, gson.toJson(value))
                }
            }
            // True means the loop finished without throwing; it does not mean every encode
            // succeeded.
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "批量存储数据失败", e)
            false
        }
    }

    /**
     * 存储布尔值
     */
    fun putBoolean(key: String, value: Boolean, mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // Unlike clearAll, remove and sync, the put methods pass on MMKV's own encode result
            // instead of a fixed true.
            mmkv.encode(key, value)
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储布尔值失败: key=$key", e)
            false
        }
    }

    /**
     * 存储字节数组
     */
    fun putByteArray(key: String, value: ByteArray, mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            mmkv.encode(key, value)
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储字节数组失败: key=$key", e)
            false
        }
    }

    /**
     * 存储双精度浮点数
     */
    fun putDouble(key: String, value: Double, mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            mmkv.encode(key, value)
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储双精度浮点数失败: key=$key", e)
            false
        }
    }

    /**
     * 存储浮点数
     */
    fun putFloat(key: String, value: Float, mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            mmkv.encode(key, value)
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储浮点数失败: key=$key", e)
            false
        }
    }

    /**
     * 存储整数
     */
    fun putInt(key: String, value: Int, mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            mmkv.encode(key, value)
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储整数失败: key=$key", e)
            false
        }
    }

    /**
     * 存储列表（将列表转换为 JSON）
     */
    fun <T> putList(key: String, list: List<T>, mmapID: String? = null): Boolean {
        return try {
            // The list becomes a JSON array string, so it reads back through getString or
            // getObject and not through a list-specific getter.
            val json = gson.toJson(list)
            // The result and failure handling come from putString, which also picks the store;
            // this catch covers only serialization errors.
            putString(key, json, mmapID)
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储列表失败: key=$key", e)
            false
        }
    }

    /**
     * 存储长整数
     */
    fun putLong(key: String, value: Long, mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            mmkv.encode(key, value)
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储长整数失败: key=$key", e)
            false
        }
    }

    /**
     * 存储对象（将对象转换为 JSON）
     */
    fun <T> putObject(key: String, value: T, mmapID: String? = null): Boolean {
        return try {
            // Any value, including null, is turned into JSON text first. Reading it back needs
            // getObject with a class that matches that JSON.
            val json = gson.toJson(value)
            putString(key, json, mmapID)
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储对象失败: key=$key", e)
            false
        }
    }

    /**
     * 存储字符串
     */
    fun putString(key: String, value: String, mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            mmkv.encode(key, value)
        } catch (e: Exception) {
            LogUtils.e(TAG, "存储字符串失败: key=$key", e)
            false
        }
    }

    /**
     * 删除指定 key
     */
    fun remove(key: String, mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // Returns true whether or not the key existed, because removeValueForKey gives back no
            // status.
            mmkv.removeValueForKey(key)
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "删除键失败: key=$key", e)
            false
        }
    }

    /**
     * 批量删除 key
     */
    fun removeKeys(keys: Array<String>, mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // All the keys are removed in one MMKV call. The result is true even if none of them
            // were present.
            mmkv.removeValuesForKeys(keys)
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "批量删除键失败", e)
            false
        }
    }

    /**
     * 同步数据到磁盘
     */
    fun sync(mmapID: String? = null): Boolean {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // Forces the chosen store's pending changes to disk now; the result is true unless the
            // call throws.
            mmkv.sync()
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "同步数据到磁盘失败", e)
            false
        }
    }

    /**
     * 获取数据总数
     */
    fun count(mmapID: String? = null): Long {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // A failure returns 0L, the same value an empty store gives.
            mmkv.count()
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取数据总数失败", e)
            0L
        }
    }

    /**
     * 获取存储大小（字节）
     */
    fun totalSize(mmapID: String? = null): Long {
        return try {
            val mmkv = if (mmapID.isNullOrEmpty()) {
                getDefaultMMKV()
            } else {
                getMMKV(mmapID)
            }
            // Reports the size in bytes of the store's backing file, which can be larger than the
            // data it holds. A failure reads as 0L.
            mmkv.totalSize()
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取占用空间大小失败", e)
            0L
        }
    }
}
