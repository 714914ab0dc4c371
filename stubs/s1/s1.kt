// Stand-ins for short names under package s1 that stand for Compose UI platform classes
// (androidx.compose.ui.platform): each points at the real class the build already has.
package s1

import androidx.compose.ui.platform.ViewCompositionStrategy

/** ViewCompositionStrategy; `b_3` is its strategy that disposes with the view tree's lifecycle. */
typealias s1_2 = ViewCompositionStrategy

val ViewCompositionStrategy.Companion.b_3: ViewCompositionStrategy
    get() = ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
