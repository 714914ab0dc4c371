// Stand-in for the result of a back-pressure channel call: a result code, 0 for success, and its
// payload.
package results

class DefaultOnBackpressureChannelResult(@JvmField val resultCode: Int, @JvmField val payload: Any?)
