// Stand-in for a text span painted with a shader brush: the shader is made for the span's size.
package brush

import android.graphics.Shader
import androidx.compose.runtime.mutableStateOf
import geometry.PackedSize

fun interface SizedShaderBrush {
    fun createShader(packedSize: Long): Shader
}

/**
 * Unlike Compose's span, this one keeps no alpha and draws nothing.
 */
class ShaderBrushSpan(@JvmField val brush: SizedShaderBrush) {
    @JvmField val sizeState = mutableStateOf<Any?>(PackedSize(PackedSize.UNSPECIFIED))
}
