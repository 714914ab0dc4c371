// Stand-in for a list of entries.
package containers

typealias EntryList = java.util.ArrayList<Any?>
