// Stand-in for Compose UI's focus owner under its short name: d is its root focus node.
package androidx.compose.ui.focus

class a_2(@JvmField val d: x0.p)
