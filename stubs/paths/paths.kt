// Stand-in for the file-to-path conversion of a preferences store: hands on to okio's Path.
package paths

import java.io.File
import okio.Path.Companion.toOkioPath

object PathConversions {
    @JvmStatic fun fromFile(file: File): Any = file.toOkioPath()
}
