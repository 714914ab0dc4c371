// Stand-ins for short names under package h7: xUtils' request parameters (org.xutils.http), the
// class the build already has, under the member names the app calls.
package h7

import org.xutils.http.BaseParams
import org.xutils.http.RequestParams

/** RequestParams: `b` the body text, `n`/`o` the connect/read timeouts, `d` its headers. */
class f_2(uri: String) : RequestParams(uri) {
    var b: String?
        get() = bodyContent
        set(value) { bodyContent = value }
    var n: Int
        get() = connectTimeout
        set(value) { connectTimeout = value }
    var o: Int
        get() = readTimeout
        set(value) { readTimeout = value }

    /** The header list; getHeaders() hands out a copy, so an added header goes through the params. */
    val d = Headers()

    inner class Headers {
        fun add(header: BaseParams.Header) =
            if (header.setHeader) setHeader(header.key, header.valueStrOrNull)
            else addHeader(header.key, header.valueStrOrNull)
    }
}

/** BaseParams.Header(name, value, setHeader). */
typealias b_2 = BaseParams.Header
