// Stand-in for Compose UI's Placeable and Placeable.PlacementScope: a placeable records where
// it was placed; placeRelative mirrors the offset in right-to-left layouts.
package placement

import androidx.compose.ui.unit.LayoutDirection

open class Placeable(@JvmField val width: Int, @JvmField val height: Int) {
    @JvmField var x = 0
    @JvmField var y = 0
    @JvmField var isPlaced = false
}

class PlacementScope(@JvmField val parentWidth: Int, @JvmField val layoutDirection: LayoutDirection) {
    companion object {
        @JvmStatic
        fun place(scope: PlacementScope, placeable: Placeable, x: Int, y: Int) {
            placeable.x = x
            placeable.y = y
            placeable.isPlaced = true
        }

        @JvmStatic
        fun placeAtOrigin(scope: PlacementScope, placeable: Placeable) = place(scope, placeable, 0, 0)

        @JvmStatic
        fun placeRelative(scope: PlacementScope, placeable: Placeable, x: Int, y: Int) =
            if (scope.layoutDirection == LayoutDirection.Ltr) place(scope, placeable, x, y)
            else place(scope, placeable, scope.parentWidth - placeable.width - x, y)
    }
}
