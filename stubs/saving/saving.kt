// Stand-ins for Compose's Saver and SaverScope: save hands the value to invokeWith.
package saving

interface SaveScope

interface StateSaver {
    fun invokeWith(scope: SaveScope, value: Any?): Any?

    fun save(scope: SaveScope, value: Any?): Any? = invokeWith(scope, value)
}
