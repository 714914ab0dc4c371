// Stand-in for AgentWeb (com.just.agentweb, not served): a small wrapper over android.webkit.WebView
// with the builder chain and the members this app calls. The web view sits in a WebParentLayout
// added to the given parent, with an optional progress indicator on top and, when an error view is
// set, a container (id mainframe_error_container_id) that shows it while the main frame has failed.
package com.just.agentweb

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

class AgentWeb private constructor(val webCreator: WebCreator) {
    val jsInterfaceHolder = JsInterfaceHolder(webCreator.webView)
    val webLifeCycle = WebLifeCycle(webCreator)

    /**
     * Returns this same object, while in AgentWeb createAgentWeb() and ready() give a PreAgentWeb
     * whose go() returns the AgentWeb.
     */
    fun ready(): AgentWeb = this

    fun go(url: String?): AgentWeb {
        if (!url.isNullOrEmpty()) webCreator.webView.loadUrl(url)
        return this
    }

    fun destroy() = webLifeCycle.onDestroy()

    class AgentBuilder internal constructor(private val activity: Activity) {
        private var parent: ViewGroup? = null
        private var layoutParams: ViewGroup.LayoutParams? = null
        private var indicatorColor: Int? = null
        private var indicatorHeightDp = 0
        private var chromeClient: android.webkit.WebChromeClient? = null
        private var viewClient: android.webkit.WebViewClient? = null
        private var errorView: View? = null

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        fun useDefaultIndicator(color: Int, heightDp: Int) = apply {
            indicatorColor = color
            indicatorHeightDp = heightDp
        }

        fun closeIndicator() = apply { indicatorColor = null }

        fun setWebChromeClient(client: android.webkit.WebChromeClient?) = apply { chromeClient = client }

        fun setWebViewClient(client: android.webkit.WebViewClient?) = apply { viewClient = client }

        fun setMainFrameErrorView(view: View) = apply { errorView = view }

        fun createAgentWeb(): AgentWeb {
            val webView = WebView(activity)
            val layout = WebParentLayout(activity, webView, indicatorColor, indicatorHeightDp, errorView)
            // The indicator and error container change only when these clients extend this file's
            // WebChromeClient and WebViewClient. AgentWeb wraps any client in its own, so they
            // work there without that.
            chromeClient?.let { webView.webChromeClient = it }
            viewClient?.let { webView.webViewClient = it }
            parent?.addView(layout, layoutParams)
            return AgentWeb(WebCreator(webView, layout))
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = AgentBuilder(activity)
    }
}

class WebCreator internal constructor(val webView: WebView, val webParentLayout: WebParentLayout)

class JsInterfaceHolder internal constructor(private val webView: WebView) {
    fun addJavaObject(name: String, any: Any): JsInterfaceHolder {
        webView.addJavascriptInterface(any, name)
        return this
    }
}

class WebLifeCycle internal constructor(private val creator: WebCreator) {
    private var destroyed = false

    fun onDestroy() {
        if (destroyed) return
        destroyed = true
        val webView = creator.webView
        webView.stopLoading()
        (creator.webParentLayout.parent as? ViewGroup)?.removeView(creator.webParentLayout)
        creator.webParentLayout.removeView(webView)
        webView.destroy()
    }
}

/** The web view's frame: the web view, the indicator and the main-frame error container. */
class WebParentLayout internal constructor(
    context: Context,
    webView: WebView,
    indicatorColor: Int?,
    indicatorHeightDp: Int,
    errorView: View?
) : FrameLayout(context) {
    private val indicator: ProgressBar?
    private val errorContainer: FrameLayout?
    internal var mainFrameFailed = false

    init {
        addView(webView, LayoutParams(-1, -1))
        indicator = indicatorColor?.let { color ->
            ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                progressDrawable.setTint(color)
                visibility = View.GONE
                val height = (indicatorHeightDp * resources.displayMetrics.density).toInt()
                this@WebParentLayout.addView(this, LayoutParams(-1, height, Gravity.TOP))
            }
        }
        errorContainer = errorView?.let { view ->
            FrameLayout(context).apply {
                id = context.resources.getIdentifier("mainframe_error_container_id", "id", context.packageName)
                setBackgroundColor(Color.WHITE)
                isClickable = true
                visibility = View.GONE
                addView(view, LayoutParams(-1, -1))
                this@WebParentLayout.addView(this, LayoutParams(-1, -1))
            }
        }
    }

    internal fun setProgress(progress: Int) {
        indicator?.progress = progress
        indicator?.visibility = if (progress < 100) View.VISIBLE else View.GONE
    }

    internal fun showMainFrameError() {
        mainFrameFailed = true
        errorContainer?.visibility = View.VISIBLE
    }

    internal fun hideMainFrameError() {
        errorContainer?.visibility = View.GONE
    }
}

/** Chrome client base: drives the indicator. */
open class WebChromeClient : android.webkit.WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        (view?.parent as? WebParentLayout)?.setProgress(newProgress)
    }
}

/** View client base: shows the error container when the main frame fails, hides it after a good load. */
open class WebViewClient : android.webkit.WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        (view?.parent as? WebParentLayout)?.mainFrameFailed = false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) (view?.parent as? WebParentLayout)?.showMainFrameError()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        val layout = view?.parent as? WebParentLayout ?: return
        if (!layout.mainFrameFailed) layout.hideMainFrameError()
    }
}

object AgentWebConfig {
    /** The web view's cache directory under the app's cache dir. */
    @JvmStatic
    fun getCachePath(context: Context): String = context.cacheDir.absolutePath + "/agentweb-cache"
}
