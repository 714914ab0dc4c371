// Stand-ins for short names under package s1 that stand for Compose UI platform classes
// (androidx.compose.ui.platform): each points at the real class the build already has.
package s1

import androidx.compose.ui.platform.ViewCompositionStrategy

/** ComposeView. */
typealias i1_2 = androidx.compose.ui.platform.ComposeView

/** AbstractComposeView (its Content restarts through app.compose.host's `a`). */
typealias a_2 = androidx.compose.ui.platform.AbstractComposeView

/** The owner view of a composition: platform.PlatformOwner. */
typealias v_2 = platform.PlatformOwner

/** The drag-and-drop listener of an owner; b holds the nodes interested in the current drag. */
class n1_2 {
    @JvmField
    val b = HashSet<Any?>()
}
