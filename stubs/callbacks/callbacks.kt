// Stand-in for the callback of an asynchronous call: its result, or its failure code.
package callbacks

interface ResultCallback {
    fun onResult(result: Any?)
    fun onFailure(code: Int)
}
