package app.compose.host

import android.view.ViewGroup

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/** Shared Compose bootstrap helpers. */
abstract class ComposeSetup {

    companion object {
        /**
         * Both dimensions wrap their content.
         */
        @JvmField
        val DEFAULT_LAYOUT_PARAMS = android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
        )

        /** Sets [content] on the activity's existing [ComposeView], or adds a new one as its content view. */
        @JvmStatic
        fun setContent(activity: ComponentActivity, content: @Composable () -> Unit) {
            val root: ViewGroup = activity.window.decorView.findViewById(android.R.id.content)!!
            // A child at index 0 is reused only when it is a ComposeView; its content is replaced and
            // no view is added.
            val existing = root.getChildAt(0) as? ComposeView
            if (existing != null) {
                existing.setParentCompositionContext(null)
                existing.setContent(content)
                return
            }
            val view = ComposeView(activity)
            view.setParentCompositionContext(null)
            view.setContent(content)

            val decorView = activity.window.decorView
            // Each owner is set on the decor view only when absent, keeping existing ones, and all
            // are set before setContentView.
            if (decorView.findViewTreeLifecycleOwner() == null) decorView.setViewTreeLifecycleOwner(activity)
            if (decorView.findViewTreeViewModelStoreOwner() == null) decorView.setViewTreeViewModelStoreOwner(activity)
            if (decorView.findViewTreeSavedStateRegistryOwner() == null) decorView.setViewTreeSavedStateRegistryOwner(activity)

            activity.setContentView(view, DEFAULT_LAYOUT_PARAMS)
        }
    }
}
