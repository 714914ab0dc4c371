// Stand-ins for Compose runtime snapshot internals under short names: the snapshot state
// observer (observation.StateObserver) and a state object that tells which readers read it.
package q0

typealias u_2 = observation.StateObserver

/** A state object; e tells whether it was read by a reader of the given kind bits (1 composition, 4 snapshot flow). */
open class w_2(@JvmField var readerKinds: Int) {
    fun e(kind: Int): Boolean = (readerKinds and kind) != 0
}
