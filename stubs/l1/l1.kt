// Stand-in for Compose UI's DragAndDropEvent: b is the platform DragEvent.
package l1

class h_2(@JvmField val b: Any)
