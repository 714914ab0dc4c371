// Stand-ins for AppCompat's action mode and its callback under the names app/* uses.
package actionmode

typealias Mode = androidx.appcompat.view.ActionMode
typealias ModeCallback = androidx.appcompat.view.ActionMode.Callback
