package com.ic.kgptf181.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.just.agentweb.WebViewClient

/**
 * 只信任给定主机的 WebViewClient：
 * 允许的主机的 http(s) 页面在 WebView 内打开，其他主机的网页交给系统浏览器，其他 scheme 不在 WebView 内加载；
 * SSL 错误只对允许的主机继续，其余取消。
 */
open class SecureWebViewClient(
    context: Context,
    allowedHosts: Set<String>?
) : WebViewClient() {
    private var context: Context? = context
    private var allowedHosts: Set<String> = allowedHosts.orEmpty()

    private fun isAllowedHost(uri: Uri?): Boolean {
        val host = uri?.host ?: return false
        return allowedHosts.any { it.equals(host, ignoreCase = true) }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        val scheme = uri?.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return true
        if (isAllowedHost(uri)) return false
        try {
            context?.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.w(TAG, "无法打开外部链接: $uri", e)
        }
        return true
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        if (isAllowedHost(error?.url?.let { Uri.parse(it) })) {
            handler?.proceed()
        } else {
            handler?.cancel()
        }
    }

    /** 页面关闭时释放对 Context 的引用，之后不再信任任何主机 */
    fun cleanup() {
        context = null
        allowedHosts = emptySet()
    }

    companion object {
        private const val TAG = "SecureWebViewClient"
    }
}
