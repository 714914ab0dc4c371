package app.compose.host

import android.view.ViewGroup

import androidx.activity.o_2
import androidx.lifecycle.b1_2
import androidx.lifecycle.c1_2
import androidx.lifecycle.r0_2

import i6.n_2
import i6.q_2

import o0.a_2

import s1.i1_2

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

        /** Sets [content] on the activity's existing [i1_2], or adds a new one as its content view. */
        @JvmStatic
        fun setContent(activity: o_2, content: a_2) {
            val root: ViewGroup = activity.window.decorView.findViewById(android.R.id.content)!!
            // A child at index 0 is reused only when it is an i1_2; its content is replaced and no
            // view is added.
            val existing = root.getChildAt(0) as? i1_2
            if (existing != null) {
                existing.setParentCompositionContext(null)
                existing.setContent(content)
                return
            }
            val view = i1_2(activity)
            view.setParentCompositionContext(null)
            view.setContent(content)

            val decorView = activity.window.decorView
            // Each owner is set on the decor view only when absent, keeping existing ones, and all
            // are set before setContentView.
            if (r0_2.e(decorView) == null) r0_2.h(decorView, activity)
            if (q_2.c(q_2.d(n_2.b(decorView, c1_2.d), c1_2.e)) as b1_2? == null) r0_2.i(decorView, activity)
            if (b.a_2.F(decorView) == null) b.a_2.X(decorView, activity)

            activity.setContentView(view, DEFAULT_LAYOUT_PARAMS)
        }
    }
}
