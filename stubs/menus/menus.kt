// Stand-in for the menu of an action mode.
package menus

typealias MenuModel = android.view.Menu
