// Stand-ins for short names under package c5: a_2.I is Compose UI's requireOwner of a node; b_2 is
// xUtils' entry point (org.xutils.x), the library the build already has.
package c5

import org.xutils.HttpManager
import org.xutils.http.RequestParams
import org.xutils.x

object a_2 {
    @JvmStatic fun I(node: chain.ChainNode): Any = nodes.NodeUtils.requireOwner(node)
}

/** x.http(): `v()` gives the HTTP manager, `a` is its synchronous POST with a text reply. */
class b_2 private constructor(private val manager: HttpManager) {
    fun a(params: RequestParams): String? = manager.postSync(params, String::class.java)

    companion object {
        @JvmStatic
        fun v(): b_2 = b_2(x.http())
    }
}
