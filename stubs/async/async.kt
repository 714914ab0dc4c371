// Stand-in for a task whose value is read once it has completed.
package async

class CompletableTask {
    private var done = false
    private var value: Any? = null

    fun complete(result: Any?) { value = result; done = true }

    fun completionValue(): Any? = if (done) value else throw IllegalStateException("This task has not completed yet.")
}
