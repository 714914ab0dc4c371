// Stand-ins for kotlinx.coroutines' CancellableContinuation (and its implementation) under short names.
package k6

typealias f_2 = kotlinx.coroutines.CancellableContinuation<Unit>
typealias g_2 = kotlinx.coroutines.CancellableContinuation<Unit>
