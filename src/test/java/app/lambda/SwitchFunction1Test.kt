/*
 * Checks that kinds 0 to 6 of SwitchFunction1 each place a 30-wide placeable at offset zero in a
 * right-to-left scope 100 wide; a mirrored offset becomes 100 - 30 - 0 = 70.
 */
package app.lambda

import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Test
import placement.Placeable
import placement.PlacementScope

class SwitchFunction1Test {
    @Test
    fun placesAtZeroWithTheCallItsKindPicks() {
        // In a right-to-left scope 100 wide only placeRelative (kinds 3 and up) mirrors the offset.
        val xs = (0..6).map { kind ->
            Placeable(30, 10).also { SwitchFunction1(it, kind)(PlacementScope(100, LayoutDirection.Rtl)) }.x
        }
        assertEquals(listOf(0, 0, 0, 70, 70, 70, 70), xs)
    }
}
