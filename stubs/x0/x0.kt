// Stand-in for Compose UI's FocusTargetNode under its short name.
package x0

typealias p = focus.FocusTarget
