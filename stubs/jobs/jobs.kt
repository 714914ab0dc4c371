// Stand-in for kotlinx.coroutines' ensureActive.
package jobs

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

object JobChecks {
    @JvmStatic fun checkActive(context: CoroutineContext) = context.ensureActive()
}
