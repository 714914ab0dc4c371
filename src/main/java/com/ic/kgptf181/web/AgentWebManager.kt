/*
 * Builds and drives one WebView inside MainActivity's root FrameLayout through AgentWeb, loads the
 * current host from HostURLManager, and exposes navigation, JavaScript and lifecycle calls to the
 * activity. initializeAgentWeb must run first. Every other method reaches the WebView through
 * agentWeb and does nothing while it is null or after destroy. A file upload spans two calls: the
 * chrome client stores the page's callback and starts a picker with request code 1001, and the
 * activity must pass its result to handleFileUploadResult. The view client sends non-http schemes
 * and tm-action commands out of the WebView and appends an app-version suffix to the user agent
 * after each page finishes.
 */
package com.ic.kgptf181.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.ic.kgptf181.HostURLManager
import com.ic.kgptf181.MainActivity
import com.ic.kgptf181.R
import com.ic.kgptf181.utils.Utils
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebConfig
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import java.util.Locale

/**
 * AgentWeb管理器 - 封装AgentWeb相关功能
 */
class AgentWebManager(private val activity: MainActivity, private val rootView: FrameLayout) {
    
    /**
     * Null until initializeAgentWeb runs and again after destroy, so every public method uses safe
     * calls and quietly does nothing in those states.
     */
    private var agentWeb: AgentWeb? = null
    /**
     * Holds the page's pending upload callback between onShowFileChooser and
     * handleFileUploadResult. Only one is kept at a time, and each stored callback gets exactly
     * one onReceiveValue before it is cleared.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Created when this manager is constructed, with a reference back to it; its JSInterface is
     * exposed to pages under the name AndroidJS once initializeAgentWeb runs.
     */
    private var jsInterfaceManager: JSInterfaceManager? = JSInterfaceManager(activity, this)
    
    private val ua: String

    init {
        // 获取应用版本信息用于UA设置
        val appInfo = AppUtils.getAppInfo()
        // Suffix appended to the user agent in onPageFinished. With versionName 1.2.3 it is "
        // Apk/1.2.3", and if AppUtils returns no app info the template yields " Apk/null".
        ua = " Apk" + "/" + appInfo?.versionName
    }
    
    /**
     * 获取当前WebView实例
     */
    fun getWebView(): WebView? {
        return agentWeb?.webCreator?.webView
    }
    
    /**
     * 初始化AgentWeb
     */
    fun initializeAgentWeb(
        onPageLoadCompleted: () -> Unit,
        onSetCheckState: (String, Float) -> Unit
    ) {
        // The chrome client, view client and error view must be on the builder before go() starts
        // loading the current host. The JS object, download listener, context menu and settings
        // are then applied to the WebView that already exists.
        agentWeb = AgentWeb.with(activity)
            .setAgentWebParent(rootView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            .closeIndicator()
            .setWebChromeClient(createWebChromeClient())
            .setWebViewClient(createWebViewClient(onPageLoadCompleted, onSetCheckState))
            .setMainFrameErrorView(createErrorView())
            .createAgentWeb()
            .ready()
            .go(HostURLManager.getCurrentHost(activity))
        
        // 注册JS接口
        jsInterfaceManager?.let { manager ->
            agentWeb?.jsInterfaceHolder?.addJavaObject("AndroidJS", manager.getJSInterface())
        }
        
        // 设置背景色
        agentWeb?.webCreator?.webView?.setBackgroundColor(activity.getColor(R.color.status_bar_color))
        
        // 设置下载监听
        agentWeb?.webCreator?.webView?.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            if (mimetype?.contains("image") == true) {
                // For image downloads the URL itself is decoded as base64 image data, so this path
                // handles inline data produced by the page rather than fetching a remote file. The
                // result is saved under a qrcode_ name with a millisecond timestamp.
                if (url != null) {
                    val bitmap: Bitmap? = com.ic.kgptf181.utils.Utils.base64ToBitmap(url)
                    if (bitmap == null) {
                        ToastUtils.showShort(activity.getString(R.string.download_failed))
                    } else {
                        val savePath = com.ic.kgptf181.utils.Utils.saveImageToGallery(activity, bitmap, 
                            "qrcode_${System.currentTimeMillis()}.jpg")
                        // An empty path from saveImageToGallery is treated as a failed save.
                        if (savePath.isEmpty()) {
                            ToastUtils.showShort(activity.getString(R.string.download_failed))
                        } else {
                            ToastUtils.showShort(activity.getString(R.string.download_success))
                        }
                    }
                }
            } else {
                // Any download whose type is not an image is handed to an external browsable app
                // instead of being saved in the app.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.data = if (url != null) Uri.parse(url) else null
                activity.startActivity(intent)
            }
        })
        
        // 注册上下文菜单
        activity.registerForContextMenu(agentWeb?.webCreator?.webView)
        
        // 设置WebView优先级和其他配置
        configureWebViewSettings()
    }
    
    /**
     * 配置WebView设置
     */
    private fun configureWebViewSettings() {
        // Returns without effect when called before the WebView exists.
        val webView = agentWeb?.webCreator?.webView ?: return
        
        // 设置WebView渲染优先级
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)

        // 禁用过度滚动效果
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER)
        
        // JavaScript and DOM storage are needed by the loaded pages and the AndroidJS bridge. File
        // URLs may not reach other origins, and the mixed-content setting stops HTTPS pages from
        // loading HTTP subresources.
        webView.settings.apply {
            // 基本设置
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = true
            blockNetworkImage = false
            loadsImagesAutomatically = true
            
            // 缩放设置
            setBuiltInZoomControls(false)
            setSupportMultipleWindows(false)
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            // This assignment comes after setBuiltInZoomControls(false), so it is the value in
            // effect. Pinch zoom is enabled, while displayZoomControls keeps the on-screen zoom
            // buttons hidden.
            builtInZoomControls = true
            displayZoomControls = false
            textZoom = 100

            // 预光栅化
            offscreenPreRaster = true
            
            // 数据库和安全设置
            databasePath = AgentWebConfig.getCachePath(webView.context)
            savePassword = false
            saveFormData = false
            // Autofill is turned off on the view together with savePassword and saveFormData, so
            // form input is not stored by the WebView or offered to autofill services.
            webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            setJavaScriptCanOpenWindowsAutomatically(true)
            
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        
        // 启用第三方Cookie
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    }
    
    /**
     * 创建WebChromeClient
     */
    private fun createWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }
            
            /**
             * A callback still pending from an earlier request is answered with null first, which
             * cancels it. The new callback is stored until handleFileUploadResult delivers the
             * picker's result.
             */
            override fun onShowFileChooser(
                view: android.webkit.WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?
            ): Boolean {
                // 处理旧的回调
                if (fileUploadCallback != null) {
                    fileUploadCallback?.onReceiveValue(null)
                }
                fileUploadCallback = filePathCallback
                
                // 创建文件选择Intent
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // Accepts any MIME type. handleFileUploadResult reads only data.data, so at most
                // one Uri is ever delivered to the page.
                intent.setType("*/*")
                
                try {
                    activity.startActivityForResult(
                        Intent.createChooser(intent, "Choose File"),
                        1001 // 文件选择请求码
                    )
                } catch (e: Exception) {
                    // The field is cleared before returning false so a later
                    // handleFileUploadResult cannot invoke a callback this method never took on.
                    fileUploadCallback = null
                    android.util.Log.e("AgentWebManager", "文件选择器启动失败", e)
                    return false
                }
                
                return true
            }
            
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                // Resources such as camera or microphone are granted in full only to pages whose
                // origin matches the current host; every other origin, including embedded
                // third-party frames, is denied.
                if (isHostOrigin(activity, request.origin)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
        }
    }
    
    companion object {
        /**
         * 判断请求来源是否为当前主站（主页面和游戏网页共用）
         */
        fun isHostOrigin(context: Context, origin: Uri?): Boolean {
            // Compares scheme, host and port and ignores the path. Uri.port is -1 when no port is
            // written, so an origin with an explicit 443 does not match a host URL with no port,
            // even though both mean the same server.
            if (origin == null) return false
            val host = HostURLManager.getCurrentHost(context) ?: return false
            val hostUri = Uri.parse(host)
            return origin.scheme.equals(hostUri.scheme, ignoreCase = true) &&
                origin.host.equals(hostUri.host, ignoreCase = true) &&
                origin.port == hostUri.port
        }
    }

    /**
     * 创建WebViewClient
     */
    private fun createWebViewClient(
        onPageLoadCompleted: () -> Unit,
        onSetCheckState: (String, Float) -> Unit
    ): WebViewClient {
        return object : WebViewClient() {
            
            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                super.onPageFinished(view, url)
                
                // 设置UA
                val defaultUa = WebSettings.getDefaultUserAgent(activity)!!
                // Starts from the default user agent on every finished page, so the suffix is
                // never appended twice. The change affects requests after the first page, which
                // loads with the unmodified agent.
                val newUa = defaultUa
                    .replace("AgentWeb/5.0.8 UCBrowser/11.6.4.950 ", "") + ua
                agentWeb?.webCreator?.webView?.settings?.userAgentString = newUa
                
                // 同步Cookie
                CookieManager.getInstance().flush()
                
                // Reports the load step as complete, at value 1, before notifying the activity
                // through onPageLoadCompleted.
                onSetCheckState("load page", 1f)
                onPageLoadCompleted()
                
                // 如果是消息页面，注入JavaScript
                if (url?.contains("home/Messages") == true) {
                    // Runs only when the URL contains home/Messages. Once per load it switches
                    // containers that have a set height and hidden overflow to scrollable
                    // overflow.
                    activity.loadjsCall(
                        "(function() {\n    function fixScrolling() {\n        // 修复可能被设置为固定高度的容器\n        var containers = document.querySelectorAll('div, section, main, .container, .content, .page, .view');\n        containers.forEach(function(container) {\n            var style = window.getComputedStyle(container);\n            if (style.height && style.height !== 'auto' && style.overflow === 'hidden') {\n                container.style.overflow = 'auto';\n                container.style.webkitOverflowScrolling = 'touch';\n            }\n        });\n    }\n    // 立即执行一次\n    fixScrolling();\n})();"
                    )
                }
            }
            
            /**
             * Returning true keeps the WebView from loading the URL. http and https load in place,
             * about:blank is swallowed, and tm-action commands are consumed. Any other scheme goes
             * to an external app. A null request throws at !!, and the catch then returns true.
             */
            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: WebResourceRequest?): Boolean {
                try {
                    if (request?.url?.toString()!!.isNotEmpty()) {
                        val url = request!!.url?.toString()!!.lowercase(Locale.getDefault())
                        // The "http" prefix covers https as well. This test runs on a lowercased
                        // copy, while the tm-action test below uses the original case.
                        if (!url.startsWith("http")) {
                            if (!url.startsWith("about:blank")) {
                                if (request.url?.toString()?.startsWith("tm-action") == true) {
                                    // Split on "::". For example, "tm-action::openUrl::target"
                                    // gives [tm-action, openUrl, target]. Only segments 1 and 2
                                    // are read, so a target that itself contains "::" is cut at
                                    // that point.
                                    val segments = request.url?.toString()!!.split("::".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    // A bare tm-action with no method returns false, so the
                                    // WebView tries to load it itself.
                                    if (segments.size == 1) return false
                                    
                                    val method = segments[1]
                                    var args: String? = null
                                    if (segments.size > 2) {
                                        args = segments[2]
                                    }
                                    if ("openUrl" == method && args != null) {
                                        val trimmedArgs = args.trim { it <= ' ' }
                                        if (trimmedArgs.isEmpty()) return true
                                        
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                        // The untrimmed args is parsed; trimming only decides
                                        // whether the target is blank.
                                        intent.data = Uri.parse(args)
                                        activity.startActivity(intent)
                                        return true
                                    }
                                    return true
                                }
                                
                                // 非http链接交给外部应用处理
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                intent.data = request.url
                                activity.startActivity(intent)
                                return true
                            }
                            return true
                        }
                    }
                } catch (e: Exception) {
                    // 没有应用能打开该链接时也不在WebView内加载
                    return true
                }
                // Reached for http and https URLs and for an empty URL string, all of which the
                // WebView loads normally.
                return false
            }
            
            override fun onReceivedError(view: android.webkit.WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                Log.e("AgentWebManager", "加载失败: ${error?.description}")

                // 主框架加载失败时，手动处理错误区域显示
                if (request?.isForMainFrame == true) {
                    // 查找AgentWeb布局中的错误区域
                    val webParentLayout = agentWeb?.webCreator?.webParentLayout

                    // On a main-frame failure, the error container inside AgentWeb's parent layout
                    // is made visible. It is looked up by resource name, and any exception during
                    // the lookup is swallowed.
                    if (webParentLayout != null) {
                        try {
                            // 尝试查找错误容器ID
                            val errorContainerId = activity.resources.getIdentifier(
                                "mainframe_error_container_id",
                                "id",
                                activity.packageName
                            )

                            val errorContainer = webParentLayout.findViewById<FrameLayout>(errorContainerId)
                            if (errorContainer != null) {
                                // 显示错误容器
                                errorContainer.visibility = View.VISIBLE
                                // 检查容器中的子View
                                val childCount = errorContainer.childCount
                                for (i in 0 until childCount) {
                                    val child = errorContainer.getChildAt(i)
                                    child.toString()
                                }
                            }

                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 创建错误视图
     */
    private fun createErrorView(): View {
        // Inflated without a parent; AgentWeb shows this view when the main frame fails to load.
        val errorView = activity.layoutInflater.inflate(R.layout.home_erroe_layout, null)

        // 动态调整背景图尺寸
        val backgroundImage = errorView.findViewById<ImageView>(R.id.home_bg)
        backgroundImage?.let {
            val screenWidth = activity.resources.displayMetrics.widthPixels
            val params = it.layoutParams
            params.width = screenWidth
            // 按图片宽高比计算高度
            params.height = (screenWidth / 1.06).toInt()
            it.layoutParams = params
            it.scaleType = ImageView.ScaleType.FIT_XY
        }

        // Reload requests the current host from HostURLManager rather than the URL that failed,
        // and does nothing when no host is available.
        errorView.findViewById<TextView>(R.id.reload)?.setOnClickListener { v: View? ->
            val url = HostURLManager.getCurrentHost(activity)
            if (url != null) {
                agentWeb?.webCreator?.webView?.loadUrl(url)
                activity.showLoading()
            }
        }

        val contactButton = errorView.findViewById<TextView>(R.id.tg)
        contactButton?.setOnClickListener { v: View? ->
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                val uri = Uri.parse(activity.getString(R.string.errorBrowserUrl))
                intent.data = uri
                activity.startActivity(intent)
            } catch (e: Exception) {
                ToastUtils.showShort(activity.getString(R.string.contact_customer_service))
            }
        }

        // 根据字符串内容决定tg按钮显示/隐藏
        val errorBrowserUrl = activity.getString(R.string.errorBrowserUrl)
        // The contact button is hidden when the configured string resource is empty.
        contactButton?.visibility = if (errorBrowserUrl.isEmpty()) View.GONE else View.VISIBLE

        return errorView
    }
    
    /**
     * 加载URL
     */
    fun loadUrl(url: String) {
        agentWeb?.webCreator?.webView?.loadUrl(url)
    }
    
    /**
     * 重新加载当前页面
     */
    fun reload() {
        agentWeb?.webCreator?.webView?.reload()
    }
    
    /**
     * 执行JavaScript
     */
    fun loadJavaScript(js: String) {
        // Evaluates the script on the current page; the result callback ignores the returned
        // value.
        agentWeb?.webCreator?.webView?.evaluateJavascript(js) { }
    }
    
    /**
     * 获取JavaScript接口管理器
     */
    fun getJSInterface(): JSInterfaceManager.JSInterface? {
        return jsInterfaceManager?.getJSInterface()
    }
    
    /**
     * 处理文件选择结果
     */
    fun handleFileUploadResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Must match the 1001 used in onShowFileChooser. Other request codes are ignored, so the
        // activity can pass every result through here.
        if (requestCode == 1001) { // 文件选择请求码
            // A cancelled picker or a result with no Uri sends null to the page, meaning no file
            // was chosen. The stored callback is cleared in either case.
            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 单文件选择
                results = data.data?.let { arrayOf(it) }
            }
            fileUploadCallback?.onReceiveValue(results)
            fileUploadCallback = null
        }
    }
    
    /**
     * 获取当前页面URL
     */
    fun getCurrentUrl(): String {
        // Returns an empty string when there is no WebView or it has not loaded a URL yet.
        return agentWeb?.webCreator?.webView?.url ?: ""
    }
    
    /**
     * 后退操作
     */
    fun goBack(): Boolean {
        val webView = agentWeb?.webCreator?.webView
        // Returns false when the WebView is missing or its history is empty, so the caller can
        // handle the back press itself.
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }
    
    /**
     * 恢复WebView（用于生命周期管理）
     */
    fun onResume() {
        agentWeb?.webCreator?.webView?.onResume()
    }
    
    /**
     * 暂停WebView（用于生命周期管理）
     */
    fun onPause() {
        agentWeb?.webCreator?.webView?.onPause()
    }
    
    /**
     * 销毁AgentWeb
     */
    fun destroy() {
        // After this call every method is a no-op. jsInterfaceManager stays null, so a later
        // initializeAgentWeb would not register AndroidJS again.
        agentWeb?.destroy()
        agentWeb = null
        jsInterfaceManager = null
    }
}
