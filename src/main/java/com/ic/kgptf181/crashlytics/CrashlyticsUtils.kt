/*
 * Logs a caught exception at error level under the caller's key, together with its stack trace.
 */
package com.ic.kgptf181.crashlytics

import android.util.Log

/**
 * 异常上报：没有可用的崩溃上报服务，异常与其标识一起记录到日志
 */
object CrashlyticsUtils {
    private const val TAG = "CrashlyticsUtils"

    @JvmStatic
    fun recordException(e: Throwable, key: String) {
        Log.e(TAG, "[$key] ${e.javaClass.name}: ${e.message}", e)
    }
}
