// Stand-in for kotlinx.coroutines' channel under its short name (k = trySend).
package m6

typealias c_2 = kotlinx.coroutines.channels.SendChannel<Any?>
