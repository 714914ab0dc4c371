// Stand-in for the OpenInstall SDK (io.openinstall.api), an install-attribution service that is not
// served here: a plain stand-in with the members the app calls. getInstallParam answers through the
// callback with no install parameters.
package io.openinstall.api

/** The install parameters the service answers with (here: none). */
class OpData(private val channelCode: String?) {
    fun getChannelCode(): String? = channelCode
}

/** An error the service would answer with; the stand-in has none. */
class OpError

interface ResultCallBack<T> {
    fun onResult(data: T?)
    fun onError(error: OpError?)
}

class OpenInstall private constructor() {
    /** Answers the install parameters through the callback: no channel code. */
    fun getInstallParam(callback: ResultCallBack<in OpData>) {
        callback.onResult(OpData(null))
    }

    companion object {
        private val instance = OpenInstall()

        @JvmStatic
        fun getInstance(): OpenInstall = instance
    }
}
