/*
 * Keeps a single shared pool of preconfigured X5 WebViews so screens can reuse views instead of
 * building new ones. initialize must run first, in the main process: it stores the application
 * context and creates poolSize idle views. acquireWebView takes an idle view or creates one, and
 * records it as in use. releaseWebView resets that view and returns it to the idle list, or
 * destroys it if the list is full. preloadUrl moves an idle view into the preload map and starts
 * loading, and getPreloadedWebView later hands it out by URL. Every method locks on the instance,
 * and destroy tears all views down so initialize can run again.
 */
package com.ic.kgptf181.web

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.util.Log
import android.view.View
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import java.util.LinkedList

class WebViewPool private constructor() {
    /**
     * Idle views; acquire and preload take from the front and release appends at the back.
     */
    private val webViewPool = LinkedList<WebView>()
    /**
     * Views held by callers; release only recycles views found here, so releasing a view twice or
     * one never acquired does nothing.
     */
    private val inUseWebViews = mutableSetOf<WebView>()
    /**
     * Caps only the idle views kept after release; acquire still creates extra views when the idle
     * list is empty.
     */
    private var poolSize = 2 // 默认池大小
    private var context: Context? = null
    private var isInitialized = false
    /**
     * Views removed from the idle list and loading a URL; no view sits in more than one of the
     * three collections at once.
     */
    private val preloadedUrls = mutableMapOf<WebView, String>() // 记录预加载的URL

    /**
     * Needs the context set by initialize and throws without it; used by initialize to fill the
     * pool and by acquire when the pool is empty.
     */
    private fun createNewWebView(): WebView {
        val ctx = context ?: throw IllegalStateException("WebViewPool未初始化，请先调用initialize方法")
        val webView = WebView(ctx)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.settings.apply {
            javaScriptEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            savePassword = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            textZoom = 100
            // 支持本地数据库
            setDatabaseEnabled(true)
            loadsImagesAutomatically = true
            setSupportMultipleWindows(false)
            blockNetworkImage = false
            allowFileAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            databaseEnabled = true
            defaultTextEncodingName = "utf-8"
            setGeolocationEnabled(true)
            // Wrapped so that a throw from this setter does not abort creating the view.
            try {
                this.mediaPlaybackRequiresUserGesture = false
            } catch (e: Exception) {
                // 忽略异常
            }
            setAppCacheEnabled(true)
            try {
                this.setAppCachePath(webView.context.cacheDir.absolutePath)
                // 50 * 1024 * 1024 = 52,428,800 bytes, a 50 MiB app cache limit.
                this.setAppCacheMaxSize((50 * 1024 * 1024).toLong())
            } catch (e: Exception) {
                // 忽略异常
            }
        }
        return webView
    }


    /**
     * 获取当前进程名称
     */
    private fun getCurrentProcessName(context: Context): String {
        // Matches this pid against the running process list; yields "unknown" when no entry
        // matches or the lookup throws.
        return try {
            val pid = Process.myPid()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in am.runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName
                }
            }
            "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * 检查当前是否为主进程
     */
    private fun isMainProcess(context: Context): Boolean {
        return try {
            val pid = Process.myPid()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in am.runningAppProcesses) {
                if (processInfo.pid == pid) {
                    // The main process is the one whose name equals the package name exactly.
                    return context.applicationInfo.packageName == processInfo.processName
                }
            }
            // Reached when no entry has this pid, so callers treat the process as not main and
            // refuse.
            false
        } catch (e: Exception) {
            Log.e("WebViewPool", "检查主进程失败", e)
            false
        }
    }

    /**
     * Throws if initialize has not succeeded or if called outside the main process; otherwise
     * never returns without a view.
     */
    fun acquireWebView(): WebView {
        synchronized(this) {
            if (!isInitialized) {
                throw IllegalStateException("WebViewPool未初始化，请先调用initialize方法")
            }

            val ctx = context ?: throw IllegalStateException("WebViewPool上下文为空")

            if (!isMainProcess(ctx)) {
                throw IllegalStateException("WebView只能在主进程中使用，当前进程: ${getCurrentProcessName(ctx)}")
            }

            val webView = if (webViewPool.isNotEmpty()) {
                webViewPool.removeFirst().also {
                    // 释放时的空白页此时已加载，清除历史后上一位用户的页面不再留在返回列表中
                    it.clearHistory()
                    inUseWebViews.add(it)
                }
            } else {
                // 如果池中没有可用的，创建新的WebView
                createNewWebView().also {
                    inUseWebViews.add(it)
                }
            }
            return webView
        }
    }

    /**
     * 销毁WebView池
     */
    fun destroy() {
        synchronized(this) {
            // The three collections never share a view, so each view is destroyed once.
            val allWebViews = webViewPool + inUseWebViews + preloadedUrls.keys
            allWebViews.forEach { webView ->
                webView.destroy()
            }
            webViewPool.clear()
            inUseWebViews.clear()
            preloadedUrls.clear()
            // Clearing the flag and context lets a later initialize call rebuild the pool.
            isInitialized = false
            context = null
        }
    }

    /**
     * 获取池状态信息
     */
    fun getPoolStatus(): String {
        synchronized(this) {
            return "WebViewPool状态 - 可用: ${webViewPool.size}, 使用中: ${inUseWebViews.size}, 预加载: ${preloadedUrls.size}"
        }
    }

    /**
     * Takes the first view whose recorded URL equals url exactly; returns null when none matches,
     * leaving the caller to acquire a fresh view.
     */
    fun getPreloadedWebView(url: String): WebView? {
        synchronized(this) {
            val entry = preloadedUrls.entries.find { it.value == url }
            return entry?.let {
                val webView = it.key
                preloadedUrls.remove(webView)
                inUseWebViews.add(webView)

                // 检查是否有必要清除历史记录
                try {
                    val history = webView.copyBackForwardList()
                    // Clears only when there is more than one entry, so a single preloaded page is
                    // left as is and back navigation cannot reach earlier entries.
                    if (history != null && history.size > 1) {
                        // 只有在有多个历史记录条目时才清除
                        webView.clearHistory()
                    }
                } catch (e: Exception) {
                    Log.w("WebViewPool", "获取预加载WebView时检查历史记录出错", e)
                    // 如果检查失败，不要清除历史，保留现有状态
                }

                webView
            }
        }
    }

    /**
     * A second call is ignored while initialized, so a different poolSize has no effect until
     * destroy runs.
     */
    fun initialize(context: Context, poolSize: Int = 2) {
        synchronized(this) {
            if (isInitialized) return

            // 检查是否在主进程中进行初始化
            if (!isMainProcess(context)) {
                Log.w("WebViewPool", "WebView池只能在主进程中初始化，当前进程: ${getCurrentProcessName(context)}")
                return
            }

            // The application context avoids the singleton keeping an Activity alive.
            this.context = context.applicationContext // 使用Application Context
            this.poolSize = poolSize

            // 预创建WebView实例
            repeat(poolSize) {
                webViewPool.add(createNewWebView())
            }
            isInitialized = true
        }
    }


    fun preloadUrl(url: String) {
        synchronized(this) {
            // Preloading never creates views; with the default size of 2, two preloads leave
            // acquire creating new views.
            if (!isInitialized || webViewPool.isEmpty()) return

            val ctx = context ?: return

            // 确保只在主进程中执行
            if (!isMainProcess(ctx)) {
                Log.w("WebViewPool", "WebView预加载只能在主进程中执行，当前进程: ${getCurrentProcessName(ctx)}")
                return
            }

            val webView = webViewPool.removeFirst()

            // 预加载前先清理WebView状态
            try {
                webView.stopLoading()
                webView.clearHistory()
                // Keeps disk cache files, unlike release which clears them.
                webView.clearCache(false)
                webView.clearFormData()
            } catch (e: Exception) {
                Log.w("WebViewPool", "预加载前清除WebView状态时出错", e)
            }

            // 标记为预加载状态而不是使用状态
            preloadedUrls[webView] = url
            webView.loadUrl(url)
        }
    }


    /**
     * Views not in the in-use set are ignored.
     */
    fun releaseWebView(webView: WebView) {
        synchronized(this) {
            if (inUseWebViews.remove(webView)) {
                // 清理WebView状态
                try {
                    // 停止所有加载
                    webView.stopLoading()
                    // 清理历史记录
                    webView.clearHistory()
                    // 清理缓存
                    webView.clearCache(true)
                    // 清理表单数据
                    webView.clearFormData()
                    // 加载空白页以确保清理干净
                    webView.loadUrl("about:blank")
                    // Clear SSL preferences
                    webView.clearSslPreferences()
                    webView.clearFormData()
                } catch (e: Exception) {
                    Log.w("WebViewPool", "清理WebView状态时出错", e)
                }

                // With poolSize 2: if 2 views are idle, this one is destroyed; if 1 is idle, it
                // becomes the second idle view.
                if (webViewPool.size < poolSize) {
                    webViewPool.add(webView)
                } else {
                    webView.destroy()
                }
            }
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: WebViewPool? = null

        fun getInstance(): WebViewPool {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WebViewPool().also { INSTANCE = it }
            }
        }
    }
}
