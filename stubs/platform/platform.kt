// Stand-ins for Compose UI's Android platform: the owner view's services (AndroidComposeView), the
// view group holding an Android view in a composition, and the owner's snapshot observer.
package platform

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import draganddrop.DragAndDropManager
import graphics.LayerProvider

class PlatformOwner {
    @JvmField var graphicsContext: LayerProvider? = null
    @JvmField var androidViewsHandler: Any? = null
    @JvmField var dragAndDropManager: Any? = DragAndDropManager()
    @JvmField val snapshotObserver = OwnerSnapshotObserver()
}

/** Compose UI's AndroidViewHolder: holds an Android view in a composition; isDrawing is true while it is drawn. */
open class AndroidViewHolder(context: Context, @JvmField val view: View) : ViewGroup(context) {
    @JvmField var isDrawing = false
    init { addView(view) }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = view.layout(0, 0, r - l, b - t)
}

/** The owner's snapshot observer: reruns a scope's callback when state read in its block changes. */
class OwnerSnapshotObserver {
    /**
     * Change callbacks run at once on whichever thread applies the change, while Compose's Android
     * owner runs them on its main looper and posts them from other threads.
     */
    private val observer = SnapshotStateObserver { it() }.also { it.start() }
    fun <T : Any> observeReads(target: T, onChanged: (T) -> Unit, block: () -> Unit) = observer.observeReads(target, onChanged, block)
    /** Runs the task, rerunning it whenever a state it read changes. */
    fun observe(task: () -> Unit) = observeReads(task, { it() }, task)
}
