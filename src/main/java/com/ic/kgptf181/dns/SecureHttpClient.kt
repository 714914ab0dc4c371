/*
 * Holds one lazily built OkHttp client with 10-second connect and read timeouts, shared by all
 * callers so they reuse its connection pool.
 */
package com.ic.kgptf181.dns

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The app's OkHttp clients. */
object SecureHttpClient {
    private val simple: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** A plain client (platform TLS and DNS), shared. */
    @JvmStatic
    fun getSimpleInstance(): OkHttpClient = simple
}
