/*
 * Builds the sheet as a vertical layout: a dimmed spacer over a white panel, with a Close row
 * above a system WebView. The sheet stays hidden until show loads the URL. dismiss runs at most
 * once: it releases any waiting file chooser, detaches the view and destroys the WebView, then
 * calls onClose. Only one file-chooser callback waits at a time, and it is answered by
 * handleFileChooserResult, or with null when the sheet is dismissed.
 */
package com.ic.kgptf181.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import com.ic.kgptf181.X5GameWebViewActivity

/**
 * A bottom sheet over the game screen showing a web page (the wallet) in a system WebView. Close,
 * a tap above the sheet or dismiss() remove it and call onClose. The page's file chooser goes
 * through the game screen (request 2001), which hands the result back to handleFileChooserResult.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class BottomWebDialog(
    context: Context,
    private val url: String,
    private val onClose: () -> Unit
) : LinearLayout(context) {
    private val webView = WebView(context)
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Guards dismiss, which both the Close row and the spacer can call.
     */
    private var dismissed = false

    init {
        orientation = VERTICAL
        visibility = GONE
        setBackgroundColor(Color.parseColor("#99000000"))
        // Zero heights with weights 1 and 3 give the spacer a quarter of the height and the sheet
        // three quarters; for example, 800 px splits into 200 and 600.
        addView(View(context).apply { setOnClickListener { dismiss() } }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        val sheet = LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        sheet.addView(TextView(context).apply {
            text = "Close"
            gravity = Gravity.END
            // Converts 12 dp to pixels; at density 2.0 the padding is 24 px.
            val padding = (12 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            setOnClickListener { dismiss() }
        })
        sheet.addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(sheet, LayoutParams(LayoutParams.MATCH_PARENT, 0, 3f))
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // Outside the game screen, returning false leaves the chooser to WebView's default
                // handling, and no callback is kept here.
                val activity = context as? X5GameWebViewActivity ?: return false
                // An older waiting callback is answered with null first, because WebView expects
                // every chooser callback to receive a value.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                activity.handleBottomDialogFileChooser(callback, params)
                return true
            }
        }
    }

    fun show() {
        visibility = VISIBLE
        webView.loadUrl(url)
    }

    fun dismiss() {
        if (dismissed) return
        dismissed = true
        // Answering with null releases the page's waiting chooser before the WebView is destroyed.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        (parent as? ViewGroup)?.removeView(this)
        // Destroyed only after it has left the view tree through the removal above.
        webView.destroy()
        onClose()
    }

    fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Only RESULT_OK with a data URI passes a one-element array; a cancel, or a result without
        // a data URI, passes null.
        filePathCallback?.onReceiveValue(if (resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null)
        // Clearing the callback makes a repeated result do nothing.
        filePathCallback = null
    }
}
