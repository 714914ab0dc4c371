// Stand-in for VasDolly's channel reader helper (com.tencent.vasdolly, not served): the channel read
// from the APK once, kept for later reads.
package com.tencent.vasdolly.helper

object ChannelReaderUtil {
    @JvmField
    var mChannelCache: String? = null
}
