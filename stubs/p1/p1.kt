// Stand-ins for Compose UI's Placeable (q_2) and its PlacementScope (p; f = placeRelative,
// d = place) under short names.
package p1

typealias q_2 = placement.Placeable
typealias p = placement.PlacementScope
