// Stand-in for Compose's Density under the name app/* uses.
package units

typealias UnitConverter = androidx.compose.ui.unit.Density
