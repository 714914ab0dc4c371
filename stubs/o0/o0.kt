// Stand-in for Compose's composable content lambda under its short name.
package o0

import androidx.compose.runtime.Composable

typealias a_2 = @Composable () -> Unit
