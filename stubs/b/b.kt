// Stand-ins for short names under package b: a merged holder of static members of several
// libraries (VasDolly's channel cache, ...).
package b

object a_2 {
    /** VasDolly's ChannelReaderUtil channel cache: the channel read from the APK once. */
    @JvmField
    var e: String? = null
}
