// Stand-in for Compose UI's dialog/popup layout view under its short name: an AbstractComposeView.
package o2

typealias k_2 = androidx.compose.ui.platform.AbstractComposeView
