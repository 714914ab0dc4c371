package com.ic.kgptf181.utils

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A full-screen loading overlay (a dim layer with a spinner) added on top of a screen's root. It
 * takes the touches while it shows.
 */
class LoadingManager(private val context: Context) {
    private var overlay: FrameLayout? = null

    fun initialize(root: FrameLayout) {
        overlay = FrameLayout(context).apply {
            setBackgroundColor(Color.parseColor("#99000000"))
            isClickable = true
            visibility = View.GONE
            addView(ProgressBar(context), FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }
        root.addView(overlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }

    fun showLoading() {
        overlay?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        overlay?.visibility = View.GONE
    }

    fun isLoadingShowing(): Boolean = overlay?.visibility == View.VISIBLE

    fun destroy() {
        overlay?.let { (it.parent as? FrameLayout)?.removeView(it) }
        overlay = null
    }
}
