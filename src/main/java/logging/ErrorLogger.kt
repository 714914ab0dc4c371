package logging

import android.util.Log

/** Logs an error that was caught and handled: the prefix, then the exception's message. */
object ErrorLogger {
    fun logMessage(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
