/*
 * Chooses a Material3 colour scheme from the two flags and wraps the content in MaterialTheme with
 * that scheme.
 */
package com.ic.kgptf181.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** The app's Material3 theme: the wallpaper's colours where the system has them (Android 12+). */
@Composable
fun LitianTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic colour needs API 31 (S). Below it, or with dynamicColor off, the fixed dark or
        // light scheme follows darkTheme; for example, dynamicColor true on API 30 with darkTheme
        // true gives darkColorScheme().
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // LocalContext is read only in this branch, because the dynamic schemes need a context
            // to reach the system palette.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
