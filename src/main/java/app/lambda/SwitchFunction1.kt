/*
 * Wraps a Placeable as a one-argument placement block whose two fields are fixed at construction.
 * invoke throws ClassCastException for any argument that is not a PlacementScope.
 */
package app.lambda

import kotlin.jvm.internal.Lambda

import placement.Placeable
import placement.PlacementScope

/**
 * Every kind places the placeable at zero offset; kinds differ only in which PlacementScope call they use.
 */
class SwitchFunction1(
    val placeable: Placeable,
    val kind: Int
) : Lambda<Unit>(1), Function1<Any?, Unit> {
    override fun invoke(scope: Any?) {
        when (kind) {
            // Kinds 0 and 1 use place, kind 2 uses placeAtOrigin, and every other kind uses
            // placeRelative, negative ones included.
            0 -> PlacementScope.place(scope as PlacementScope, placeable, 0, 0)
            1 -> PlacementScope.place(scope as PlacementScope, placeable, 0, 0)
            2 -> PlacementScope.placeAtOrigin(scope as PlacementScope, placeable)
            3 -> PlacementScope.placeRelative(scope as PlacementScope, placeable, 0, 0)
            4 -> PlacementScope.placeRelative(scope as PlacementScope, placeable, 0, 0)
            5 -> PlacementScope.placeRelative(scope as PlacementScope, placeable, 0, 0)
            else -> PlacementScope.placeRelative(scope as PlacementScope, placeable, 0, 0)
        }
    }
}
