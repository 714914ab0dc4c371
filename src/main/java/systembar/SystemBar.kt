package systembar

import android.graphics.Color
import android.view.Window
import androidx.core.view.WindowCompat
import com.ic.kgptf181.R

/**
 * Lays the window out inside the system bars, painted in the app's bar colour (fitSystemWindows
 * true), or edge to edge under transparent bars (false), where the screen pads its content itself.
 */
fun setStatusNavigationBar(window: Window, fitSystemWindows: Boolean) {
    WindowCompat.setDecorFitsSystemWindows(window, fitSystemWindows)
    val color = if (fitSystemWindows) window.context.getColor(R.color.status_bar_color) else Color.TRANSPARENT
    window.statusBarColor = color
    window.navigationBarColor = color
}
