// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib), an attribution service that is not
// served here: a plain stand-in with the members the app calls. It is never stopped, gives each install
// its own id (kept in the app's preferences) and keeps the customer user id it is given.
package com.appsflyer

import android.content.Context
import java.util.UUID

class AppsFlyerLib private constructor() {
    private var customerUserId: String? = null

    /**
     * Always false here, while the SDK reports true after stop(true, context).
     */
    fun isStopped(): Boolean = false

    /**
     * Only stored here, so nothing is sent with events.
     */
    fun setCustomerUserId(id: String?) {
        customerUserId = id
    }

    /** The per-install id: created on first use and kept in the app's preferences. */
    fun getAppsFlyerUID(context: Context): String? {
        val prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE)
        return prefs.getString("uid", null) ?: (System.currentTimeMillis().toString() + "-" +
            UUID.randomUUID().toString().replace("-", "").take(16)).also { prefs.edit().putString("uid", it).apply() }
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
