/*
 * Handles navigation for a WebView hosted by X5GameWebViewActivity: it passes page start and
 * finish to caller callbacks, logs load errors, and closes the activity when browsing returns to
 * the host given by HostURLManager. shouldOverrideUrlLoading closes the activity as soon as a link
 * targets that host; otherwise it sets the shared isload flag. onPageFinished then closes the
 * activity if an http page on that host finishes while the flag is set, and also closes it
 * whenever about:blank finishes. Because isload is in the companion object, every client instance
 * reads and writes the same flag.
 */
package com.ic.kgptf181.web

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.ic.kgptf181.HostURLManager
import com.ic.kgptf181.X5GameWebViewActivity
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import java.net.URL

class X5WebViewClient(
    private val context: Context,
    private var allowedDomain: String? = null,
    private val onPageFinished: (WebView?, String?) -> Unit = { _, _ -> },
    private val onPageStarted: (WebView?, String?) -> Unit = { _, _ -> }
) : WebViewClient() {
    companion object {
        private const val TAG = "X5WebViewClient"
        /**
         * Shared by all instances; set when a navigation is allowed through, cleared after the
         * next http page finishes.
         */
        private var isload = false
    }

    fun cleanup() {}

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onPageFinished.invoke(view, url)
        if (url != null && url.isNotEmpty() && url.startsWith("http")) {
            // Overwritten with the host of every finished http or https page, replacing any value
            // passed to the constructor.
            allowedDomain = URL(url).host
            val currentHost = HostURLManager.getCurrentHost(context)
            val currentDomain = URL(currentHost).host 
            if (allowedDomain != null && currentDomain == allowedDomain) {
                // Closes only if an allowed navigation happened before this page on the current
                // host finished.
                if(isload){
                    if(context is X5GameWebViewActivity){
                        context.finish()
                    }
                }
            }
            // Cleared after each http page finish, whether or not the hosts matched.
            isload = false
        }
        if (url == "about:blank") {
            if(context is X5GameWebViewActivity){
                context.finish()
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onPageStarted.invoke(view,url)
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        Log.e(TAG, "Received error: $errorCode - $description for URL: $failingUrl")
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        response: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, response)
        val statusCode = response?.statusCode
        val url = request?.url
        Log.e(TAG, "HTTP Error: $statusCode for $url")
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        Log.w(TAG, "SSL Error: $error")
        // The base class then applies its default handling for the SSL error.
        super.onReceivedSslError(view, handler, error)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // With no request URL, returns false so the view loads the request itself.
        val url = request?.url?.toString() ?: return false
        try {
            val urlHost = URL(url).host
            val currentHost = HostURLManager.getCurrentHost(context)
            val currentDomain = URL(currentHost).host

            // Same host: closes the activity and consumes the navigation; if the context is not
            // that activity, control falls through and the flag is set.
            if (urlHost != null && urlHost == currentDomain) {
                // 当URL域名与当前域名相同时，关闭当前Activity
                if (context is X5GameWebViewActivity) {
                    context.finish()
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析URL时出错: $url", e)
            // If the URL or the current host cannot be parsed, the navigation proceeds without
            // setting the flag.
            return false
        }

        // 当访问其他域名时，标记为正在加载并继续原有逻辑
        isload = true
        // Only navigations that reach here set the flag that a later onPageFinished checks.
        return super.shouldOverrideUrlLoading(view, request)
    }
}
