/*
 * Hosts a web game page in an AgentWeb-managed WebView that sits inside a FrameLayout embedded in
 * a Compose screen, with a thin progress bar above it and an app-update dialog layered on top.
 * onCreate reads the target URL and orientation from the intent, builds rootView and sets the
 * Compose content. A Compose effect then creates the AgentWeb instance, wires the chrome and
 * navigation clients, download handling, WebView settings and the AndroidJS bridge, and ends the
 * web lifecycle on dispose. Page JavaScript drives native behaviour through JSInterface: MMKV
 * storage, clipboard, device id, back-key gating via enabledGoBack, and update checks that reach
 * the Compose dialog through the showUpdateDialog callback. Video-style fullscreen swaps the
 * WebView for a custom view and is undone on back, pause, destroy or page request, and
 * orientationMode is always reapplied afterwards.
 */
package com.ic.kgptf181

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.FrameLayout.LayoutParams
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.ic.kgptf181.update.DownloadState
import com.ic.kgptf181.update.UpdateDialog
import com.ic.kgptf181.update.UpdateInfo
import com.ic.kgptf181.update.UpdateManager
import com.ic.kgptf181.utils.Utils
import com.ic.kgptf181.web.AgentWebManager
import com.ic.kgptf181.web.SecureWebViewClient
import com.just.agentweb.AgentWeb
import com.tencent.mmkv.MMKV
import io.openinstall.api.OpData
import io.openinstall.api.OpError
import io.openinstall.api.OpenInstall
import io.openinstall.api.ResultCallBack
import java.io.File
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class GameWebviewActivity : ComponentActivity() {

    private var agentWeb: AgentWeb? = null
    /**
     * Holds the page's pending file-chooser callback between onShowFileChooser and
     * onActivityResult; it is answered once and then cleared, so a later result can't reach an old
     * request.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    private val REQUEST_NOTIFICATION_PERMISSION = 123
    /**
     * Request code passed to startActivityForResult for the image picker; onActivityResult only
     * routes results carrying this code to fileUploadCallback.
     */
    private val FILECHOOSER_RESULTCODE = 1

    /**
     * The view and callback handed over by onShowCustomView; hideCustomFullscreen detaches this
     * view, calls the callback and nulls both, while isInCustomFullscreen blocks entering twice
     * and makes leaving a no-op when not in fullscreen.
     */
    private var customFullscreenView: View? = null
    private var customFullscreenCallback: WebChromeClient.CustomViewCallback? = null
    private var isInCustomFullscreen = false

    /**
     * Orientation requested by the launching intent, kept so that leaving fullscreen, which
     * temporarily locks the current orientation, can restore the portrait, landscape or sensor
     * setting.
     */
    private var orientationMode: String = ORIENTATION_AUTO
    /**
     * When false, the back key skips WebView history and goes straight to the default activity
     * handling; the page toggles it through JSInterface and it survives recreation via
     * onSaveInstanceState.
     */
    private var enabledGoBack = true
    private var lastBackTime = 0L

    /**
     * Compares only the language part of the configuration locale, so zh-CN and zh-TW both yield
     * true; the download listener uses it to pick toast text.
     */
    fun isZh(): Boolean {
        val locale = resources.configuration.locale
        return locale.language == Locale("zh").language
    }

    companion object {
        const val ORIENTATION_PORTRAIT = "portrait"
        const val ORIENTATION_LANDSCAPE = "landscape"
        const val ORIENTATION_AUTO = "auto"
    }

    /**
     * Created in onCreate before setContent, so it exists when the AndroidView factory returns it;
     * AgentWeb attaches its WebView inside it, and showCustomFullscreen falls back to it when the
     * WebView has no parent.
     */
    private lateinit var rootView: FrameLayout
    /**
     * Backed by Compose state so that every assignment to downloadState, including the one posted
     * by startDownload, recomposes UpdateDialog with the new value.
     */
    private val downloadStateHolder = mutableStateOf(DownloadState.NOT_STARTED)
    private var downloadState: DownloadState
        get() = downloadStateHolder.value
        set(value) {
            downloadStateHolder.value = value
        }

    /**
     * URL for the first load; onCreate fills it from the intent, and onNewIntent replaces it only
     * when a different non-empty URL arrives.
     */
    private var webUrl = "";

    @SuppressLint("SetJavaScriptEnabled", "ObsoleteSdkInt")
    @Composable
    fun WebViewScreen() {
        val context = LocalContext.current
        val progressValue = remember { mutableStateOf(0.0f) }
        val progressVisible = remember { mutableStateOf(false) }
        val updateDialogVisible = remember { mutableStateOf(false) }
        val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }

        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // The indicator shows only while loading: onProgressChanged makes it visible below
                // 100, and onPageFinished hides it.
                if (progressVisible.value) {
                    LinearProgressIndicator(
                        progress = { progressValue.value },
                        modifier = Modifier.fillMaxWidth().height(2.dp),
                    )
                }
                Box(Modifier.fillMaxSize()) {
                    // The factory returns the existing rootView rather than building a new view,
                    // so the WebView that AgentWeb placed into it survives recomposition.
                    AndroidView(factory = { rootView }, modifier = Modifier.fillMaxSize())
                }

                // WebView 生命周期清理
                DisposableEffect(Unit) {
                    // With key Unit this effect runs once per entry into the composition; the
                    // AgentWeb instance, clients and settings are created here and torn down in
                    // onDispose.
                    val activity = context as GameWebviewActivity
                    // 创建AgentWeb实例
                    agentWeb =
                        AgentWeb.with(activity).setAgentWebParent(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                            .useDefaultIndicator(Color.WHITE, 3).setWebChromeClient(object : com.just.agentweb.WebChromeClient() {
                                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                    super.onProgressChanged(view, newProgress)
                                    // Maps the 0–100 WebView progress to the 0–1 range of the
                                    // indicator; for example 45 becomes 0.45 and keeps the bar
                                    // visible, while 100 gives 1.0 and hides it.
                                    progressValue.value = newProgress / 100f
                                    progressVisible.value = newProgress < 100
                                }

                                // 文件上传
                                override fun onShowFileChooser(
                                    webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?
                                ): Boolean {
                                    // The callback is kept on the activity so onActivityResult can
                                    // answer it; the page's chooser intent is narrowed to openable
                                    // images via ACTION_OPEN_DOCUMENT, whatever types the page
                                    // asked for.
                                    val chooserActivity = context as GameWebviewActivity
                                    chooserActivity.fileUploadCallback = filePathCallback!!
                                    val intent = fileChooserParams?.createIntent()
                                    if (intent != null) {
                                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                                        intent.type = "image/*"
                                        intent.action = Intent.ACTION_OPEN_DOCUMENT
                                        startActivityForResult(intent, FILECHOOSER_RESULTCODE)
                                    }
                                    // Returning true tells the WebView the chooser is handled and
                                    // the callback will be answered later.
                                    return true
                                }

                                override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
                                    if (view == null) return
                                    // A second fullscreen request while one is shown is ignored,
                                    // so the first view and callback remain the ones
                                    // hideCustomFullscreen restores.
                                    if (isInCustomFullscreen) return
                                    // 记录当前全屏的对象
                                    customFullscreenView = view
                                    customFullscreenCallback = callback
                                    isInCustomFullscreen = true
                                    // 锁定当前屏幕方向
                                    val currentOrientation = this@GameWebviewActivity.resources.configuration.orientation
                                    // Pins the orientation the device is in right now so the
                                    // fullscreen view doesn't rotate; hideCustomFullscreen later
                                    // reapplies orientationMode.
                                    if (currentOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) this@GameWebviewActivity.requestedOrientation =
                                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                    else  this@GameWebviewActivity.requestedOrientation =
                                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                                    showCustomFullscreen(view)
                                }

                                override fun onHideCustomView() {
                                    hideCustomFullscreen()
                                }

                                override fun onPermissionRequest(request: PermissionRequest?) {
                                    // 只授予当前主站来源的权限请求（包括摄像头），其余拒绝
                                    if (request == null) return
                                    // All requested resources, camera included, are granted
                                    // together only when AgentWebManager accepts the request
                                    // origin as the host; any other origin is denied outright.
                                    if (AgentWebManager.isHostOrigin(activity, request.origin)) request.grant(request.resources) else request.deny()
                                }
                            })
                            // WebViewClient 设置
                            .setWebViewClient(object : SecureWebViewClient(
                                context,
                                HostURLManager.getCurrentHost(activity)?.let { currentHost ->
                                    setOf(
                                        try {
                                            URL(currentHost).host // 例如 "example.com"
                                        } catch (e: Exception) {
                                            // 如果解析失败，使用简单字符串操作
                                            currentHost
                                                .replace("https://", "")
                                                .replace("http://", "")
                                                .split("/")[0] // 取域名部分
                                        }
                                    )
                                }
                            ) {
                                // Decides where each navigation goes: an empty URL, or one
                                // starting with http (checked case-insensitively), returns false
                                // so the WebView loads it; about:blank is swallowed; tm-action
                                // URLs are parsed as commands; any other scheme goes to the system
                                // with ACTION_VIEW and stays out of the WebView.
                                override fun shouldOverrideUrlLoading(
                                    view: WebView, request: WebResourceRequest
                                ): Boolean {
                                    // 处理特殊URL Scheme
                                    try {
                                        if (request.url?.toString()!!.isNotEmpty()) {
                                            if (!request.url?.toString()!!.lowercase(Locale.getDefault())
                                                    .startsWith("http")
                                            ) {
                                                if (!request.url?.toString()!!.lowercase(Locale.getDefault())
                                                        .startsWith("about:blank")
                                                ) {
                                                    if (request.url?.toString()?.startsWith("tm-action") == true) {
                                                        request.url?.toString()
                                                            ?.replace("tm-action::openUrl::", "")
                                                        val actionUrl =
                                                            request.url?.toString()!!
                                                        val parts: Array<String?> =
                                                            actionUrl.split("::".toRegex())
                                                                .dropLastWhile { it.isEmpty() }
                                                                .toTypedArray()
                                                        if (parts.size == 1) return false
                                                        val key = parts[1]
                                                        var value: String? = null
                                                        if (parts.size > 2) {
                                                            value = parts[2]
                                                        }
                                                        // Only openUrl with a non-blank argument opens a
                                                        // browsable VIEW intent; a blank argument, an
                                                        // unknown key or a missing argument all return true,
                                                        // so nothing loads in the WebView.
                                                        if ("openUrl" == key && value != null) {
                                                            if (value.trim { it <= ' ' }.isEmpty()) return true
                                                            val intent = Intent(Intent.ACTION_VIEW)
                                                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                                            intent.data = Uri.parse(value)
                                                            (context as GameWebviewActivity).startActivity(
                                                                intent
                                                            )
                                                            return super.shouldOverrideUrlLoading(
                                                                view, request
                                                            )
                                                        }
                                                        return true
                                                    }
                                                    // Non-http schemes are offered to whichever
                                                    // installed app handles them; if none does,
                                                    // startActivity throws and the catch below still
                                                    // keeps the URL out of the WebView.
                                                    val externalIntent = Intent()
                                                    externalIntent.setAction(Intent.ACTION_VIEW)
                                                    externalIntent.data = request.url
                                                    (context as GameWebviewActivity).startActivity(externalIntent)
                                                    return true
                                                }
                                                return true
                                            }
                                        }
                                    } catch (_: Exception) {
                                        // 没有应用能打开该链接时也不在WebView内加载
                                        return true
                                    }
                                    return false
                                }

                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    // Hides the progress bar even if onProgressChanged never
                                    // reported 100 for this page.
                                    progressVisible.value = false
                                }

                                override fun onReceivedSslError(
                                    view: WebView?, handler: SslErrorHandler?, error: SslError?
                                ) {
                                    // Handling of certificate errors is left entirely to
                                    // SecureWebViewClient.
                                    super.onReceivedSslError(view, handler, error)
                                }
                            }).createAgentWeb().ready().go(webUrl)

                    // Exposes JSInterface to page scripts as the global object AndroidJS; only its
                    // @JavascriptInterface methods are callable from JavaScript.
                    agentWeb?.jsInterfaceHolder?.addJavaObject("AndroidJS", activity.JSInterface())

                    // 设置下载监听
                    agentWeb?.webCreator?.webView?.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                        if (mimetype?.contains("image") == true) {
                            // For image MIME types the download URL is treated as base64 image
                            // data: it is decoded to a bitmap and written to the gallery as
                            // qrcode_<millis>.png, and an empty returned path counts as failure.
                            if (url != null) {
                                val bitmap = Utils.base64ToBitmap(url)
                                if (bitmap == null) {
                                    ToastUtils.showShort("下载失败");
                                    return@setDownloadListener
                                }
                                val path = Utils.saveImageToGallery(
                                    context,
                                    bitmap,
                                    "qrcode_${System.currentTimeMillis()}.png"
                                )
                                if (path.isEmpty()) {
                                    ToastUtils.showShort(
                                        if (isZh()) "下载失败" else "download failed"
                                    )
                                } else {
                                    ToastUtils.showShort(
                                        if (isZh()) "下载成功" else "download successful"
                                    )
                                }
                            }
                        } else {
                            // Non-image downloads are not fetched in-app; the system picks an app
                            // to view the URL.
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.data = if (url != null) Uri.parse(url) else null
                            (context as GameWebviewActivity).startActivity(intent)
                        }
                    }

                    agentWeb?.webCreator?.webView?.let { webView ->
                        webView.overScrollMode = WebView.OVER_SCROLL_NEVER
                        webView.settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            cacheMode = WebSettings.LOAD_DEFAULT
                            allowFileAccess = true             // 允许加载本地文件
                            javaScriptCanOpenWindowsAutomatically =
                                true   // 允许 JS 打开新窗口
                            allowUniversalAccessFromFileURLs =
                                false    // 不允许本地文件页跨域访问
                            textZoom = 100                            // 禁止文字缩小/放大
                            mixedContentMode =
                                WebSettings.MIXED_CONTENT_NEVER_ALLOW // 不允许混合内容
                            // 启用三方cookies
                            CookieManager.getInstance().setAcceptThirdPartyCookies(agentWeb?.webCreator?.webView, true)

                            // Wide viewport with overview mode lays the page out at its viewport
                            // width and scales it to fit the screen; zoom works by pinch only
                            // because the on-screen buttons are hidden.
                            useWideViewPort = true
                            loadWithOverviewMode = true
                            // 设置这些参数支持网页缩放
                            setSupportZoom(true) // 开启网页内置缩放功能
                            builtInZoomControls = true  // 启用双指缩放
                            displayZoomControls = false // 隐藏缩放按钮
                        }
                    }

                    // Cookies are accepted globally and third-party cookies on this WebView, so
                    // embedded frames from other domains can keep their sessions.
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(agentWeb?.webCreator?.webView, true)
                    // Registering the WebView makes a long press call onCreateContextMenu, which
                    // offers image saving.
                    activity.registerForContextMenu(agentWeb?.webCreator?.webView)

                    onDispose {
                        // Leaving the composition ends AgentWeb's WebView lifecycle; onDestroy
                        // also calls agentWeb.destroy afterwards.
                        agentWeb?.webLifeCycle?.onDestroy()
                    }
                }
            }

            // 版本更新弹窗
            if (updateDialogVisible.value && updateInfo.value != null) {
                // Appears only after checkUpdate has delivered info through showUpdateDialog; a
                // forced update can't be dismissed, and dismissing an optional one resets
                // downloadState so the next confirm starts afresh.
                UpdateDialog(
                    updateInfo = updateInfo.value!!,
                    onDismiss = {
                        if (!updateInfo.value!!.forceUpdate) {
                            updateDialogVisible.value = false
                            downloadState = DownloadState.NOT_STARTED
                        }
                    },
                    onConfirm = {
                        val updateManager = UpdateManager(context)
                        if (downloadState == DownloadState.COMPLETED) {
                            // After a finished download, confirm tries to install first and
                            // downloads again if installDownloadedApk reports false; while the
                            // state is DOWNLOADING, confirm does nothing, so repeated taps don't
                            // start parallel downloads.
                            val installed = updateManager.installDownloadedApk()
                            if (!installed) {
                                downloadState = DownloadState.DOWNLOADING
                                startDownload(updateManager, updateInfo.value!!)
                            }
                        } else if (downloadState == DownloadState.NOT_STARTED) {
                            downloadState = DownloadState.DOWNLOADING
                            startDownload(updateManager, updateInfo.value!!)
                        }
                    },
                    downloadState = downloadState,
                )
            }
        }

        // Publishes the callback JSInterface.checkUpdate uses to open the dialog from outside
        // composition; it is cleared on dispose, so a check arriving after the screen is gone does
        // nothing.
        DisposableEffect(Unit) {
            this@GameWebviewActivity.showUpdateDialog = { info ->
                updateInfo.value = info
                updateDialogVisible.value = true
            }
            onDispose {
                this@GameWebviewActivity.showUpdateDialog = null
            }
        }
    }

    /**
     * Places the page's fullscreen view over the whole area, preferring the WebView's own parent
     * so it takes the WebView's place, else rootView; either way the WebView is set to GONE so
     * only the fullscreen content is drawn.
     */
    private fun showCustomFullscreen(view: View) {
        // 使用 AgentWeb 的 webView
        val agentWebView = agentWeb?.webCreator?.webView
        val webViewParent = agentWebView?.parent as? ViewGroup
        if (webViewParent != null) {
            // 添加到WebView的父布局
            view.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )
            webViewParent.addView(view)
            // 隐藏 AgentWeb 的 webView
            agentWeb?.webCreator?.webView?.visibility = View.GONE
        } else {
            // 备份方案：添加到 Activity 根视图
            view.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )
            rootView.addView(view)
            // 隐藏 AgentWeb 的 webView
            agentWeb?.webCreator?.webView?.visibility = View.GONE
        }
    }

    /**
     * Returns at once when not in fullscreen, so back, pause and destroy can all call it.
     * Otherwise it removes the view from wherever it is attached, shows the WebView again, tells
     * the chrome callback the view is gone and resets the state, each step guarded so one failure
     * doesn't stop the rest.
     */
    fun hideCustomFullscreen() {
        if (!isInCustomFullscreen || customFullscreenView == null) return
        // 获取 AgentWeb 的 webView
        val agentWebView = agentWeb?.webCreator?.webView
        val webViewParent = agentWebView?.parent as? ViewGroup
        var removed = false
        // 尝试从 WebView 的父视图中移除
        if (webViewParent != null && customFullscreenView?.parent == webViewParent) {
            webViewParent.removeView(customFullscreenView)
            removed = true
        }
        // 如果没有移除成功，尝试从 Activity 根视图移除
        if (!removed) {
            try {
                rootView.removeView(customFullscreenView)
                removed = true
            } catch (e: Exception) {
                Log.w("GameWebviewActivity", "移除全屏视图时出错: ${e.message}")
            }
        }
        // 恢复 AgentWeb 的 WebView 显示
        try {
            agentWeb?.webCreator?.webView?.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.w("GameWebviewActivity", "恢复WebView显示时出错: ${e.message}")
        }
        // 通知 WebView 全屏结束
        try {
            customFullscreenCallback?.onCustomViewHidden()
        } catch (e: Exception) {
            Log.w("GameWebviewActivity", "通知WebView全屏结束时出错: ${e.message}")
        }
        customFullscreenView = null
        customFullscreenCallback = null
        isInCustomFullscreen = false
        // Undoes the lock set in onShowCustomView; a value outside the three constants leaves the
        // locked orientation in place.
        when (orientationMode) {
            ORIENTATION_PORTRAIT -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ORIENTATION_LANDSCAPE -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            ORIENTATION_AUTO -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    /**
     * Sets up debugging and the Compose content, then reads the url and orientation extras that
     * the effect in WebViewScreen and the orientation logic depend on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Remote debugging of page content is turned on only when the FLAG_DEBUGGABLE bit is set
        // in applicationInfo.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        // rootView must exist before setContent, since both the AndroidView factory and AgentWeb
        // use it.
        rootView = FrameLayout(this)
        setContent {
            WebViewScreen()
        }

        val intentUrl = intent.getStringExtra("url")
        // An explicitly empty url extra finishes the activity.
        if (intentUrl?.isEmpty() == true) finish()
        webUrl = intentUrl.toString()

        // A missing extra means auto, and a value outside the three constants leaves
        // requestedOrientation as it was.
        val orientation = intent.getStringExtra("orientation") ?: ORIENTATION_AUTO
        orientationMode = orientation // 保存到成员变量
        when (orientation) {
            ORIENTATION_PORTRAIT -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ORIENTATION_LANDSCAPE -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            ORIENTATION_AUTO -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }

        // 使用 AgentWeb 的 webView
        agentWeb?.webCreator?.webView?.loadUrl(webUrl)
    }

    // 处理返回键
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 第一优先级：全屏处理
        if (keyCode == KeyEvent.KEYCODE_BACK && isInCustomFullscreen) {
            // Back first exits video fullscreen and consumes the key, before any history
            // navigation.
            hideCustomFullscreen()
            return true
        }
        // 第二优先级：检查是否允许网页导航
        if (!enabledGoBack) return super.onKeyDown(keyCode, event)
        // 第三优先级：WebView导航
        if (keyCode == KeyEvent.KEYCODE_BACK && agentWeb?.webCreator?.webView?.canGoBack()!!) {
            agentWeb?.webCreator?.webView?.goBack()
            return true
        }
        // Reached for non-back keys, when the WebView has no history, or earlier when
        // enabledGoBack is false; the default handling of back then leaves the activity.
        return super.onKeyDown(keyCode, event)
    }

    // 处理活动结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (resultCode == RESULT_OK) {
                // Only the first selected URI is passed on; a cancelled pick, or a result without
                // a URI, sends null, which tells the WebView the chooser closed with no files.
                fileUploadCallback?.onReceiveValue(data?.data?.let { arrayOf(it) })
            } else {
                fileUploadCallback?.onReceiveValue(null)
            }
            // Clearing after each answer keeps the callback answered at most once.
            fileUploadCallback = null
        }
    }

    /**
     * Set by WebViewScreen's effect while the screen is composed and null otherwise; checkUpdate
     * invokes it through runOnUiThread.
     */
    private var showUpdateDialog: ((UpdateInfo) -> Unit)? = null

    /**
     * The state change is posted with runOnUiThread so the Compose state is written on the main
     * thread; success moves to COMPLETED so the next confirm installs, and failure returns to
     * NOT_STARTED so confirm can retry.
     */
    private fun startDownload(updateManager: UpdateManager, info: UpdateInfo) {
        updateManager.downloadAndInstallApk(info.downloadUrl) { success ->
            runOnUiThread {
                downloadState = if (success) DownloadState.COMPLETED else DownloadState.NOT_STARTED
            }
        }
    }

    /**
     * Page JavaScript calls these methods through the AndroidJS object on a WebView background
     * thread, not the main thread, which is why UI work such as alert and the update dialog is
     * posted with runOnUiThread.
     */
    inner class JSInterface {
        @JavascriptInterface
        fun saveClientData(key: String, value: String) {
            // Values persist in the default MMKV instance across launches; getClientData returns
            // "" for a missing key, so a page can't tell a missing key from a stored empty value.
            MMKV.defaultMMKV().putString(key, value)
        }

        @JavascriptInterface
        fun getClientData(key: String): String = MMKV.defaultMMKV().getString(key, "") ?: ""

        @JavascriptInterface
        @SuppressLint("HardwareIds")
        fun getDeviceId(): String {
            // Returns the ANDROID_ID string from secure settings.
            return Settings.Secure.getString(
                this@GameWebviewActivity.contentResolver, Settings.Secure.ANDROID_ID
            )
        }

        @JavascriptInterface
        fun toLandscape() {
            // toLandscape and toPortrait only flip enabledGoBack; the requested orientation is not
            // changed here.
            disabledBack()
        }

        @JavascriptInterface
        fun toPortrait() {
            enabledBack()
        }

        @JavascriptInterface
        fun disabledBack() {
            // Written from the bridge thread and read by onKeyDown on the main thread.
            enabledGoBack = false
        }

        @JavascriptInterface
        fun enabledBack() {
            enabledGoBack = true
        }

        @JavascriptInterface
        fun alert(msg: String?) {
            // The dialog must be built on the main thread; a null message shows an empty dialog
            // with a single OK button.
            this@GameWebviewActivity.runOnUiThread {
                AlertDialog.Builder(this@GameWebviewActivity).setMessage(msg)
                    .setPositiveButton(this@GameWebviewActivity.getString(R.string.ok), null).create().show()
            }
        }

        @JavascriptInterface
        fun checkUpdate(updateInfo: String) {
            try {
                // Missing fields fall back to defaults: empty downloadUrl, versionCode 0 and
                // forceUpdate false, so {"versionCode":12} gives UpdateInfo("", 12, false).
                val jsonObject = JSONObject(updateInfo)
                val url = jsonObject.optString("downloadUrl")
                val version = jsonObject.optInt("versionCode")
                val force = jsonObject.optBoolean("forceUpdate")
                val info = UpdateInfo(url, version, force)
                // The installed versionCode goes to UpdateManager.checkUpdate, whose answer
                // decides whether the dialog is shown.
                val currentVersionCode = this@GameWebviewActivity.packageManager.getPackageInfo(this@GameWebviewActivity.packageName, 0).versionCode
                val updateManager = UpdateManager(this@GameWebviewActivity)
                if (updateManager.checkUpdate(info, currentVersionCode)) {
                    // 显示弹窗
                    this@GameWebviewActivity.runOnUiThread {
                        showUpdateDialog?.invoke(info)
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON or any other failure is only printed; the page gets no error
                // back.
                e.printStackTrace()
            }
        }

        @JavascriptInterface
        fun updateH5Resource(type: String, jsonData: String) {
            // 暂不实现
        }

        @JavascriptInterface
        fun writeClipboard(text: String) {
            // The label "text" is the clip description; the content is placed as plain text.
            val manager = this@GameWebviewActivity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            manager.setPrimaryClip(ClipData.newPlainText("text", text))
        }

        @JavascriptInterface
        fun preInviteCode(): String {
            // On the first call only, the flag is stored as soon as the asynchronous OpenInstall
            // request is sent and "0" is returned; every later call returns "" without asking
            // again, whatever the request's outcome.
            val inviteCodeRequested = MMKV.defaultMMKV().decodeBool("getInviteCodeSuccess", false)
            if (!inviteCodeRequested) {
                OpenInstall.getInstance().getInstallParam(object : ResultCallBack<OpData> {
                    override fun onResult(opData: OpData?) {
                        val channelCode: String? = opData?.getChannelCode()

                        // Only a non-empty channel code is stored; until this callback has run,
                        // getInviteCode still returns "".
                        if (channelCode != null && (channelCode.length > 0)) {
                            MMKV.defaultMMKV().putString("inviteCode", channelCode)
                        }
                    }

                    override fun onError(error: OpError?) {
                    }
                })
                MMKV.defaultMMKV().putBoolean("getInviteCodeSuccess", true)
                return "0"
            }
            return ""
        }

        @JavascriptInterface
        fun getInviteCode(): String = MMKV.defaultMMKV().getString("inviteCode", "") ?: ""
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen drops video fullscreen, so the WebView is visible and the orientation
        // restored when it comes back.
        if (isInCustomFullscreen) {
            try {
                hideCustomFullscreen()
            } catch (e: Exception) {
                Log.w("GameWebviewActivity", "暂停时退出全屏出错: ${e.message}")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only enabledGoBack is kept across recreation; the page URL is read again from the
        // intent.
        outState.putBoolean("web_enabledGoBack", enabledGoBack)
        super.onSaveInstanceState(outState) // 调用父类方法
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // 恢复状态
        enabledGoBack = savedInstanceState.getBoolean("web_enabledGoBack", true)
        super.onRestoreInstanceState(savedInstanceState) // 调用父类方法
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the new extras.
        setIntent(intent)
        // 新的游戏地址：按新的方向加载
        val url = intent.getStringExtra("url")
        // A missing URL, or the same URL already loaded, keeps the current page and orientation.
        if (!url.isNullOrEmpty() && url != webUrl) {
            webUrl = url
            orientationMode = intent.getStringExtra("orientation") ?: ORIENTATION_AUTO
            when (orientationMode) {
                ORIENTATION_PORTRAIT -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                ORIENTATION_LANDSCAPE -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                ORIENTATION_AUTO -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
            agentWeb?.webCreator?.webView?.loadUrl(webUrl)
        }
        // 延迟恢复页面显示
        agentWeb?.webCreator?.webView?.let { webView ->
            Handler(Looper.getMainLooper()).postDelayed({
                webView.evaluateJavascript(
                    "document.body.style.display='block';document.documentElement.style.display='block';document.body.style.visibility='visible';document.body.style.opacity='1';",
                    null
                )
            }, 300)
        }
    }

    /**
     * Fullscreen is dropped first while the WebView still exists, then the SecureWebViewClient
     * releases its resources, then AgentWeb is destroyed, and the superclass runs last; each step
     * is guarded so one failure can't skip the next.
     */
    override fun onDestroy() {
        // 先处理全屏退出
        if (isInCustomFullscreen) {
            try {
                hideCustomFullscreen()
            } catch (e: Exception) {
                Log.w("GameWebviewActivity", "退出全屏时出错: ${e.message}")
                // 重置状态，避免影响后续处理
                isInCustomFullscreen = false
                customFullscreenView = null
                customFullscreenCallback = null
            }
        }
        // 清理 WebViewClient 资源
        try {
            val webViewClient = agentWeb?.webCreator?.webView?.webViewClient
            if (webViewClient is SecureWebViewClient) {
                webViewClient.cleanup()
                LogUtils.d("MainActivity", "SecureGoogleWebViewClient 资源已清理")
            }
        } catch (e: Exception) {
            LogUtils.e("MainActivity", "WebViewClient 资源清理失败", e)
        }
        // 销毁AgentWeb，带异常保护
        try {
            agentWeb?.destroy()
        } catch (e: Exception) {
            Log.w("GameWebviewActivity", "销毁AgentWeb时出错: ${e.message}")
        }
        super.onDestroy()
    }

    override fun onCreateContextMenu(contextMenu: ContextMenu, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(contextMenu, v, menuInfo)
        // Asks the WebView what was long-pressed; only plain images and linked images get the save
        // entry.
        val result = agentWeb?.webCreator?.webView!!.hitTestResult
        if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            contextMenu.setHeaderTitle(getString(R.string.download_tips))
            contextMenu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.save_picture))
                .setOnMenuItemClickListener {
                    val url = result.extra
                    // extra holds the image source; anything URLUtil does not accept as a URL,
                    // such as a data: URI, is decoded as base64 and saved through
                    // createAndSaveFileFromBase64Url.
                    if (!URLUtil.isValidUrl(url)) {
                        if (url != null) {
                            createAndSaveFileFromBase64Url(url, "qrcode_${System.currentTimeMillis()}.png")
                        }
                    } else {
                        // Real URLs go through DownloadManager into the public Pictures folder as
                        // qrcode_<millis>.png; the success toast appears once the request is
                        // queued, not when the download finishes.
                        val request = DownloadManager.Request(Uri.parse(url))
                        // 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
                        request.allowScanningByMediaScanner()
                        // 设置下载文件保存的路径和文件名
                        request.setMimeType("image/jpeg")
                        val fileName = "qrcode_${System.currentTimeMillis()}.png"
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, File.separator + fileName)
                        // 获取DownloadManager
                        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                        // 将下载请求加入下载队列，加入下载队列后会给该任务返回一个long型的id，通过该id可以取消任务，重启任务等等
                        downloadManager.enqueue(request)
                        Toast.makeText(this, getString(R.string.download_success), Toast.LENGTH_LONG).show()
                    }
                    // Returning false leaves the click unconsumed, so normal menu-item handling
                    // still runs.
                    false
                }
        }
    }

    /**
     * Reads the framework boolean config_showNavigationBar when its resource id resolves (above
     * 0); otherwise a device without a permanent menu key is taken to have an on-screen bar.
     */
    private fun hasNavigationBar(context: Context): Boolean {
        val resources = context.resources
        val resourceId =
            resources.getIdentifier("config_showNavigationBar", "bool", "android")
        return if (resourceId > 0) {
            // 如果资源文件中有配置，直接读取值
            resources.getBoolean(resourceId)
        } else {
            // 如果没有配置，根据是否有实体菜单键判断
            val hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey()
            !hasMenuKey
        }
    }

    // 将 base64 数据保存为文件，返回保存路径
    fun createAndSaveFileFromBase64Url(base64: String, filename: String): String {
        // Decoding and writing are delegated to Utils.saveFileFromBase64Url, with a toast either
        // way; the result is the saved path, or "" on failure or when no path came back.
        val result: Utils.Companion.SaveResult = Utils.saveFileFromBase64Url(this, base64, filename, true)
        if (result.success) {
            Toast.makeText(this, getString(R.string.download_success), Toast.LENGTH_LONG).show()
            return result.path ?: ""
        } else {
            Toast.makeText(this,getString(R.string.download_failed) + ": ${result.error}", Toast.LENGTH_LONG).show()
            LogUtils.e("GameWebviewActivity", "保存文件失败: ${result.error}")
            return ""
        }
    }

    override fun getOnBackInvokedDispatcher(): OnBackInvokedDispatcher {
        val dispatcher = super.getOnBackInvokedDispatcher()
        return dispatcher
    }
}
