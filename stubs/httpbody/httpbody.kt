// Stand-in for an HTTP request body: its content type, byte length and writer.
package httpbody

import java.io.OutputStream

interface Body {
    fun getContentType(): String?
    fun contentLength(): Long
    fun writeTo(output: OutputStream)
}
