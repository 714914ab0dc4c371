/*
 * Hosts a web game in an X5 WebView and layers native overlays on top of it. onCreate reads the
 * "url" extra and finishes at once if it is empty. It then sets up the system bars before
 * super.onCreate and starts the X5 environment. Next it builds the view tree in code, sets the
 * orientation, attaches a WebView taken from WebViewPool, shows the loading overlay and loads the
 * page. The lobby button or floating drawer, the notice ComposeView and the BottomWebDialog are
 * all added to rootView and tracked by flags, which the back key, orientation and lifecycle
 * methods check in a fixed order. File-chooser callbacks and camera permission requests are stored
 * in fields and finished later in onActivityResult and onRequestPermissionsResult.
 */
package com.ic.kgptf181

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.ContextMenu
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.ic.kgptf181.ui.BottomWebDialog
import com.ic.kgptf181.ui.FloatingDrawer
import com.ic.kgptf181.ui.theme.LitianTheme
import com.ic.kgptf181.update.NoticeDialog
import com.ic.kgptf181.update.NoticeDialogStyle
import com.ic.kgptf181.utils.LoadingManager
import com.ic.kgptf181.utils.MMKVUtils
import com.ic.kgptf181.utils.Utils
import com.ic.kgptf181.web.WebViewPool
import com.ic.kgptf181.web.X5WebViewClient
import com.tencent.mmkv.MMKV
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import java.io.File
import java.net.URL
import kotlin.math.abs
import kotlin.math.max
import logging.ErrorLogger
import systembar.setStatusNavigationBar

/**
 * 腾讯X5WebView游戏活动
 * 专门为游戏设计的WebView页面，支持腾讯X5内核
 */
class X5GameWebViewActivity : AppCompatActivity() {
    
    /**
     * Holds one of the three ORIENTATION_* strings and is read only by setScreenOrientation. Any
     * other string matches no branch there, so requestedOrientation stays as it was.
     */
    private var orientationMode: String = ORIENTATION_AUTO
    /**
     * Read from R.bool.fullScreen in onCreate. It decides whether immersive mode is applied in
     * onCreate and onResume, and whether the lobby button's top margin can include the status bar
     * height.
     */
    private var fullScreen = false
    
    // 权限相关
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the adapted page request between onPermissionRequest and onRequestPermissionsResult.
     * Only one is kept, so a second request replaces the first before it is answered. onDestroy
     * denies whatever is still held.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    
    // 返回按钮文本
    private var lobbyButtonText:String = ""
    
    // 大厅按钮相关
    private var lobbyButton: LinearLayout? = null
    
    
    // Loading管理器
    private var loadingManager: LoadingManager? = null

    /**
     * When false, onKeyDown skips WebView history navigation and passes the key straight to the
     * activity. It survives recreation through onSaveInstanceState and onRestoreInstanceState.
     */
    private var enabledGoBack = true
    /**
     * The URL currently loaded. onNewIntent compares the incoming "url" extra against it, so
     * sending the same URL again does not reload the page.
     */
    private var webUrl :String= ""
    /**
     * Placed into the wallet URL's query string by showBottomWebDialog. It is an empty string when
     * the intent lacks the extra.
     */
    private var platformCode :String= ""

    // 是否使用WebView池
    private val useWebViewPool = true
    
    // Web弹框相关
    private var bottomWebDialog: BottomWebDialog? = null
    /**
     * While true, setScreenOrientation and onConfigurationChanged force portrait and the back key
     * dismisses the dialog first. It is set in showBottomWebDialog and cleared by the dialog's
     * onClose callback or by onDestroy.
     */
    private var isBottomWebDialogShowing = false
    /**
     * This flag and noticeDialogView together describe the single notice overlay allowed in
     * rootView. closeDialog, onKeyDown and onDestroy clear both of them at the same time.
     */
    private var isNoticeDialogShowing = false
    private var noticeDialogView: ComposeView? = null

    
    /**
     * Request codes keep the two file-chooser flows apart in onActivityResult: code 1 belongs to
     * the main page, and the literal 2001 belongs to the bottom dialog's chooser.
     */
    companion object {
        private const val TAG = "X5GameWebViewActivity"
        private const val REQUEST_CAMERA_PERMISSION = 1002
        private const val FILECHOOSER_RESULTCODE = 1
        
        // 方向常量
        const val ORIENTATION_PORTRAIT = "portrait"
        /**
         * These are the values expected in the "orientation" intent extra. A missing extra falls
         * back to ORIENTATION_AUTO.
         */
        const val ORIENTATION_LANDSCAPE = "landscape"
        const val ORIENTATION_AUTO = "auto"
    }
    
    // UI组件
    private lateinit var progressBar: ProgressBar
    
    // 布局容器
    private lateinit var rootView: FrameLayout
    
    // X5WebView
    private var webView: WebView? = null
    
    // WebView状态
    private var isInCustomFullscreen = false
    /**
     * Removed from rootView by hideCustomFullscreen, which then restores the WebView's visibility.
     * It is always cleared together with isInCustomFullscreen.
     */
    private var customFullscreenView: View? = null
    /**
     * Read from MMKV once, on first use, with "red" as the default. Exactly "blue" picks the blue
     * notice style, and any other value gives red. showBottomWebDialog also requires the value to
     * be non-empty.
     */
    private val kcStyle by lazy {
        MMKVUtils.getString("KC_STYLE", "red")
    }

    /**
     * The shared close path passed to every NoticeDialog callback. It removes the given
     * ComposeView and resets the overlay flag and field, so the next notice can be added cleanly.
     */
    fun closeDialog(dialog: ComposeView){
        rootView.removeView(dialog)
        isNoticeDialogShowing = false
        noticeDialogView = null
    }


    /**
     * The system-bar setup runs before super.onCreate, and everything that touches views runs
     * after it. Because the view tree is built in code, no layout resource is involved.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
       // When the resource is true, bars are hidden through enableImmersiveMode. Otherwise
       // setStatusNavigationBar gets false on API 35+ and true below it. On API 35+, setupUI also
       // pads the content by the system bar insets.
       fullScreen = resources.getBoolean(R.bool.fullScreen)
       if (fullScreen){
        enableImmersiveMode()
       }else{
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
            setStatusNavigationBar(window,false)
           }else{
             setStatusNavigationBar(window,true)
           }
   
       }
        
        // 调用父类的onCreate
        super.onCreate(savedInstanceState)
        
        // 从Intent获取数据
        val url = intent.getStringExtra("url")
        
        // A null or empty URL finishes the activity before rootView exists. onDestroy still runs,
        // but its only use of rootView sits behind isNoticeDialogShowing, which stays false in
        // this case.
        if (url.isNullOrEmpty()) {
            // URL为空，直接关闭Activity
            finish()
            return
        }


        webUrl = url

        // A missing orientation extra defaults to auto, and a missing platform code defaults to an
        // empty string. The button label comes from the MMKV key "game_button_text", falling back
        // to "Home". onDestroy deletes that key, so the next launch reads "Home" unless something
        // writes the key again.
        orientationMode = intent.getStringExtra("orientation") ?: ORIENTATION_AUTO
        platformCode = intent.getStringExtra("platformCode") ?:""
        val mmkv = MMKV.defaultMMKV()
        lobbyButtonText = mmkv.getString("game_button_text", "Home")?:"Home"
        
        // 初始化X5环境
        initX5WebView()
        
        // 初始化UI
        setupUI()
        
        // 设置屏幕方向
        setScreenOrientation()
        
        // 使用X5WebView
        initWebView()
        // Must come after setupUI, which creates loadingManager; before that, showLoading would do
        // nothing. The overlay is hidden when progress reaches 100 or when onPageFinished fires,
        // whichever comes first.
        showLoading()
        
        // 加载URL
        webView?.loadUrl(webUrl)

        // Sets the window background to the same colour that onProgressChanged paints behind the
        // WebView.
        window.setBackgroundDrawableResource(R.color.status_bar_color)

    }

    /**
     * 初始化X5环境
     */
    private fun initX5WebView() {
        // 预初始化X5内核
        val cb = object : QbSdk.PreInitCallback {
            // Both callbacks are empty, so the result of initialising the X5 core is never checked
            // here.
            override fun onViewInitFinished(success: Boolean) {
            }
            
            override fun onCoreInitFinished() {
            }
        }
        // Uses the application context, so the SDK initialisation does not keep a reference to
        // this activity.
        QbSdk.initX5Environment(applicationContext, cb)
    }
    
    /**
     * 设置UI布局
     */
    private fun setupUI() {
        // 创建主布局容器
        rootView = FrameLayout(this)
        
        // 创建垂直布局
        val mainContainer = LinearLayout(this).apply {
            // The vertical container holds the progress bar above the WebView container, and its
            // size matches the root.
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            // Only on API 35+ does the container pad itself from window insets. For example, a
            // 48px navigation bar with a closed keyboard gives a bottom padding of 48; with an
            // 800px keyboard open, max() gives 800, so the page sits above the keyboard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // 根据系统栏和键盘的区域设置内边距
                ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                    val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, max(systemBars.bottom, ime.bottom))
                    // The insets are returned without being consumed, so child views still receive
                    // them.
                    insets
                }
            }
        }
        
        // 添加水平进度条
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The bar is 6 raw pixels tall, not 6dp, so it looks thinner on denser screens.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                6
            )
            // It starts hidden, and onPageFinished sets it to GONE again. Nothing in this class
            // makes it visible.
            visibility = android.view.View.GONE // 初始隐藏进度条
        }
        
        // 添加WebView容器
        val webViewContainer = FrameLayout(this).apply {
            // A height of 0 with weight 1 lets the WebView container take all the vertical space
            // the progress bar does not use.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            // 注意：WebView将在initWebView方法中创建并添加到容器
        }
        
        // The order of these adds matters. initWebView finds the container as child 1 of
        // rootView's child 0, so mainContainer must be rootView's first child and the container
        // its second.
        mainContainer.addView(progressBar)
        mainContainer.addView(webViewContainer)
        
        rootView.addView(mainContainer)
        
        // 根据K项目类型选择不同的Lobby按钮
        if (App.fromK) {
            // K项目显示悬浮抽屉
            createFloatingDrawer()
        } else {
            // 非K项目显示原来的Lobby按钮
            createDraggableLobbyButton()
        }
        
        // 添加Loading管理器
        loadingManager = LoadingManager(this)
        // The manager receives rootView after the lobby button or drawer has already been added.
        loadingManager?.initialize(rootView)
        
        // The whole programmatic tree becomes the content view only at this point, after all the
        // overlays are in place.
        setContentView(rootView)
    }
    
    /**
     * 创建可拖动的Lobby按钮
     */
    private var lastTouchX = 0f
    /**
     * Drag state is shared between touch events. The positions are raw screen coordinates, so they
     * do not depend on where the button currently sits.
     */
    private var lastTouchY = 0f
    /**
     * Set once a move passes the threshold. It decides whether ACTION_UP counts as a click.
     */
    private var isDragging = false
    
    /**
     * The lint warning is suppressed because the touch listener handles clicks itself by calling
     * onLobbyButtonClick, instead of relying on the view's click handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun createDraggableLobbyButton() {
        // 创建大厅按钮容器
        lobbyButton = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER

         // The rounded background comes from a drawable resource, and the icon and label are
         // stacked in the centre on top of it.
         background = resources.getDrawable(R.drawable.lobby_button_bg, null)

        }

        
        // 创建图标
        val iconView = ImageView(this).apply {
            setImageResource(R.mipmap.home)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        
        // 创建文字标签
        val textView = TextView(this).apply {
            text = lobbyButtonText
            setTextColor(Color.WHITE)
            textSize = 10f
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // A 1dp gap separates the label from the icon.
                topMargin = dpToPx(1)
            }
        }
        
        lobbyButton?.addView(iconView)
        lobbyButton?.addView(textView)
        
        // 设置按钮的默认位置（左上角，全面屏考虑状态栏高度）
        val buttonSize = dpToPx(55)
        // The button is a 55dp square; at a density of 2.0 that is 110px on each side.
        val layoutParams = FrameLayout.LayoutParams(buttonSize, buttonSize).apply {


            // The button is a direct child of rootView, so the container's inset padding does not
            // reach it. It adds the status bar height itself, but only when not fullscreen and on
            // API 35+, which is the case where setupUI pads for insets.
            if (fullScreen){
                topMargin = dpToPx(16) // 静态边距
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
                val statusBarHeight = BarUtils.getStatusBarHeight()
                topMargin = dpToPx(16) + statusBarHeight
                }else{
                topMargin = dpToPx(16) // 静态边距
                }
            }


            // With no gravity set, FrameLayout places the button at the top-left, offset by these
            // margins.
            leftMargin = dpToPx(16) // 静态边距
        }
        
        // 设置触摸监听器（拖动和点击）
        lobbyButton?.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // ACTION_DOWN resets the drag flag and records the start point. Returning true
                    // is what lets this listener receive the following MOVE and UP events.
                    isDragging = false
                    lastTouchX = event.rawX
                    lastTouchY = event.rawY
                    true // 消费事件，确保能接收MOVE事件
                }
                
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.rawX - lastTouchX
                    val deltaY = event.rawY - lastTouchY
                    
                    // 如果移动距离超过阈值，开始拖动
                    if (!isDragging && (abs(deltaX) > 10 || abs(deltaY) > 10)) {
                        // lastTouchX and lastTouchY are not updated until dragging starts, so the
                        // delta is measured from the DOWN point. For example, moves of 4px and
                        // then 7px give a delta of 11, which passes the 10px threshold.
                        isDragging = true
                    }
                    
                    if (isDragging) {
                        // 更新按钮位置
                        val newX = view.x + deltaX
                        // Setting view.x and view.y changes the translation while the layout
                        // margins stay as they are.
                        val newY = view.y + deltaY
                        
                        // 限制在屏幕范围内
                        val screenWidth = rootView.width
                        // The position is clamped inside rootView. With a width of 1080 and a
                        // 110px button, x stays between 0 and 970.
                        val screenHeight = rootView.height
                        val buttonWidth = view.width
                        val buttonHeight = view.height
                        
                        view.x = newX.coerceIn(0f, (screenWidth - buttonWidth).toFloat())
                        view.y = newY.coerceIn(0f, (screenHeight - buttonHeight).toFloat())
                        
                        // Once dragging, the reference point moves with every event, so each MOVE
                        // applies only the new increment.
                        lastTouchX = event.rawX
                        lastTouchY = event.rawY
                    }
                    true
                }
                
                MotionEvent.ACTION_UP -> {
                    // Only a touch that never passed the threshold counts as a click.
                    // ACTION_CANCEL goes to the else branch, and the next DOWN resets the flag.
                    if (!isDragging) {
                        // 如果没有拖动，触发点击事件
                        onLobbyButtonClick()
                    }
                    isDragging = false
                    true
                }
                
                else -> false
            }
        }
        
        // Adding the button after mainContainer draws it above the WebView.
        rootView.addView(lobbyButton, layoutParams)
    }
    
    /**
     * 创建悬浮抽屉（K项目专用）
     */
    private fun createFloatingDrawer() {
        // Home opens the balance notice and Wallet opens the wallet notice. The trailing lambda
        // fills FloatingDrawer's fourth callback and does nothing.
        val drawer = FloatingDrawer(
            context = this,
            onHomeClick = { 
                // Home点击：显示首页弹框
                showHomeNoticeDialog()
            },
            onWalletClick = { 
                // Wallet点击：显示钱包弹框
                showWalletNoticeDialog()
            },
        ) {
            // 第四个回调不做处理
        }
        
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Unlike the lobby button, the drawer adds the status bar height on API 35+ whether or
            // not fullscreen is on.
            gravity = Gravity.START or Gravity.TOP
            leftMargin = dpToPx(16)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
            val statusBarHeight = BarUtils.getStatusBarHeight()
             topMargin = dpToPx(16) + statusBarHeight
            }else{
            topMargin = dpToPx(16)
            }

        }
        
        rootView.addView(drawer, layoutParams)
    }
    



    
    /**
     * dp转px工具函数
     */
    private fun dpToPx(dp: Int): Int {
        // Converts with the screen density and truncates the result. For example, 16dp at 2.625
        // gives 42px, and 55dp gives 144.375, which truncates to 144px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }
    
    /**
     * 初始化WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        
        // 创建X5WebView
        if (useWebViewPool) {
        // The pool hands out a WebView that may be preloaded for this URL and may still be
        // attached to another parent, so it is detached first below.
        webView = WebViewPool.getInstance().getPreloadedWebView(webUrl)
        }else{
            webView = WebView(this)
        }
        // 将WebView添加到预先创建的容器中
        if (webView?.parent != null) {
            (webView?.parent as ViewGroup).removeView(webView)
        }
        
        // 获取WebView容器并添加WebView
        val webViewContainer = (rootView.getChildAt(0) as LinearLayout).getChildAt(1) as FrameLayout
        // The WebView fills the container that was created with weight 1 in setupUI.
        webViewContainer.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        
        // 配置WebView设置（池中的WebView已经配置过了）
        if (!useWebViewPool) {
            // Settings are applied here only for a WebView created locally, since pooled instances
            // come from WebViewPool.
            configureWebViewSettings()
        }
        
        // 设置X5WebChromeClient
        webView?.webChromeClient = object : com.tencent.smtt.sdk.WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The background is repainted on every progress update. Reaching 100 hides the
                // loading overlay even if onPageFinished has not fired yet.
                view?.setBackgroundColor(getColor(R.color.status_bar_color))
                // 当加载完成时，确保Loading被隐藏
                if (newProgress == 100) {
                    hideLoading()
                }
            }

            // 文件选择与摄像头权限，结果在onActivityResult和onRequestPermissionsResult中处理
            override fun onShowFileChooser(view: WebView?, filePathCallback: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // When there are no params or no intent, this returns false and the page gets no
                // chooser. Otherwise the callback is stored until onActivityResult handles
                // FILECHOOSER_RESULTCODE.
                val intent = fileChooserParams?.createIntent() ?: return false
                fileUploadCallback = filePathCallback
                startActivityForResult(intent, FILECHOOSER_RESULTCODE)
                return true
            }

            override fun onPermissionRequest(request: com.tencent.smtt.export.external.interfaces.PermissionRequest?) {
                // Wraps the X5 request in an android.webkit.PermissionRequest so the field and
                // onRequestPermissionsResult can use one type. A null request returns before any
                // system permission is asked for.
                pendingPermissionRequest = request?.let { x5 -> object : PermissionRequest() {
                    override fun getOrigin(): Uri = x5.origin
                    override fun getResources(): Array<String> = x5.resources
                    override fun grant(resources: Array<String>?) = x5.grant(resources)
                    override fun deny() = x5.deny()
                } } ?: return
                // Only CAMERA is requested from the system, whatever resources the page asked for.
                // On approval, every resource the page asked for is granted.
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            }
        }
        
        // 设置X5WebViewClient
        webView?.webViewClient = X5WebViewClient(
            context = this@X5GameWebViewActivity,
            allowedDomain = try {
                ""
            } catch (e: Exception) {
                Log.w(TAG, "无法解析初始URL域名: $webUrl", e)
                null
            },
            onPageFinished = { _, _ ->
                // 页面加载完成后隐藏进度条和Loading
                progressBar.visibility = android.view.View.GONE
                hideLoading()
            }
        )
        
        // 设置X5DownloadListener
        val downloadListener = createDownloadListener()
        // Image downloads are saved to the gallery, and other files are handed to an external
        // viewer; see createDownloadListener.
        webView?.setDownloadListener(downloadListener)
        
        // 设置Cookie
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are accepted only for this WebView. registerForContextMenu then
        // routes long presses to onCreateContextMenu.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        
        // 设置长按菜单
        registerForContextMenu(webView)
    }
    
    /**
     * 退出自定义全屏
     */
    private fun hideCustomFullscreen() {
        // Acts only when the flag is set and a view is stored. setScreenOrientation at the end
        // still applies the portrait rule for the bottom dialog.
        if (isInCustomFullscreen) {
            customFullscreenView?.let { view ->
                try {
                    rootView.removeView(view)
                } catch (e: Exception) {
                    ErrorLogger.logMessage("移除全屏视图时出错: ", e.message, TAG)
                }
                webView?.visibility = View.VISIBLE
                customFullscreenView = null
                isInCustomFullscreen = false
                setScreenOrientation()
            }
        }
    }


    /**
     * 设置屏幕方向
     */
    private fun setScreenOrientation() {
        // 如果底部Web弹框显示，强制竖屏
        if (isBottomWebDialogShowing) {
            // An open bottom dialog overrides orientationMode and keeps the screen in portrait
            // until its onClose calls this method again.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            return
        }
        
        when (orientationMode) {
            ORIENTATION_PORTRAIT -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            ORIENTATION_LANDSCAPE -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            ORIENTATION_AUTO -> {
                // SENSOR lets the screen follow the device into any of the four rotations.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        }
    }
    
    /**
     * 配置WebView设置
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebViewSettings() {
        // Configures only this activity's WebView. It is called from initWebView when the WebView
        // is not taken from the pool.
        webView?.settings?.apply {
            // JS设置
            javaScriptEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            
            // 缓存设置
            savePassword = false
            // savePassword is off, and LOAD_DEFAULT uses cached content according to the normal
            // HTTP cache headers.
            cacheMode = WebSettings.LOAD_DEFAULT
            
            // 混合内容
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW

            
            // This call sits inside the settings apply block but acts on the WebView itself,
            // switching it to a hardware layer.
            webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            
            // 其他设置
            textZoom = 100
            databaseEnabled = true
            loadsImagesAutomatically = true
            setSupportMultipleWindows(false)
            blockNetworkImage = false
            
            // 启用文件访问权限
            allowFileAccess = true
            // File access is enabled, and scripts may open windows without a user gesture, while
            // multiple-window support stays off.
            javaScriptCanOpenWindowsAutomatically = true
            
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            
            // 自适应屏幕
            loadWithOverviewMode = true
            // Together with loadWithOverviewMode, the page is laid out at its viewport width and
            // zoomed out to fit the screen.
            useWideViewPort = true
            
            // 启用DOM存储和数据库
            domStorageEnabled = true
            databaseEnabled = true
            // DOM storage and databases are turned on, and utf-8 is the default when a page
            // declares no charset.
            setDefaultTextEncodingName("utf-8")
            
            // 启用地理位置
            setGeolocationEnabled(true)
            
            // 启用媒体播放（X5WebView支持）
            try {
                // Wrapped in try so that an unsupported setter only logs a warning and
                // configuration continues.
                mediaPlaybackRequiresUserGesture = false
            } catch (e: Exception) {
                // 某些系统不支持此方法
                Log.w(TAG, "设置媒体播放策略失败", e)
            }
            
            // X5WebView支持的缓存设置
            setAppCacheEnabled(true)
            try {
                setAppCachePath(applicationContext.cacheDir.absolutePath)
                // The app cache is capped at 50 * 1024 * 1024 = 52,428,800 bytes and stored in the
                // app's cache directory.
                setAppCacheMaxSize(50 * 1024 * 1024L)
            } catch (e: Exception) {
                // 某些WebView版本不支持这些方法，忽略异常
                Log.w(TAG, "设置应用缓存失败", e)
            }
        }
        
        // X5WebView设置overScrollMode
        try {
            webView?.overScrollMode = View.OVER_SCROLL_NEVER
        } catch (e: Exception) {
            // Only exceptions whose message contains "webview", in any case, are logged and
            // ignored. Any other exception is rethrown.
            if (e.message?.contains("webview", ignoreCase = true) == true) {
                Log.w(TAG, "WebView overScrollMode error", e)
            } else {
                throw e
            }
        }
    }
    
    /**
     * 处理底部弹框的文件选择
     */
    fun handleBottomDialogFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?) {
        // 直接打开文件选择器
        val intent = fileChooserParams?.createIntent()
        // The chooser intent is rewritten to ACTION_OPEN_DOCUMENT for images only. Code 2001 sends
        // the result to bottomWebDialog.handleFileChooserResult, and filePathCallback is not
        // stored here. With null params, nothing is launched.
        intent?.let {
            it.addCategory(Intent.CATEGORY_OPENABLE)
            it.type = "image/*"
            it.action = Intent.ACTION_OPEN_DOCUMENT
            startActivityForResult(intent, 2001)
        }
    }
    

    

    
    /**
     * 显示Loading状态
     */
    fun showLoading() {
        loadingManager?.showLoading()
    }
    
    /**
     * 隐藏Loading状态
     */
    fun hideLoading() {
        loadingManager?.hideLoading()
    }
    
    /**
     * 检查是否显示Loading状态
     */
    fun isLoadingShowing(): Boolean {
        // Returns false when the manager has not been created.
        return loadingManager?.isLoadingShowing() ?: false
    }
    
    
    /**
     * 启用沉浸式全屏模式
     */
    fun enableImmersiveMode() {

     val window = window
        // On API 30+, WindowInsetsControllerCompat hides the bars, and a swipe brings them back
        // only for a moment. Older versions OR the legacy immersive-sticky flags into the existing
        // visibility. Both paths make the bars transparent, and onResume applies this again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 使用 Android 11+ 的方式：传递 DecorView 而不是 decorFitsSystemWindows
            val windowInsetsControllerCompat = WindowInsetsControllerCompat(window, window.decorView)

            windowInsetsControllerCompat.apply {
                hide(WindowInsetsCompat.Type.systemBars()) // 隐藏所有系统栏
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE // 设置沉浸模式行为
            }

            // 设置状态栏和导航栏
            setStatusNavigationBar(window,false)

            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT

        } else {
            // Android 11 以下的处理
            val decorView = window.decorView

            // The legacy flags are combined with whatever systemUiVisibility already holds rather
            // than replacing it.
            @Suppress("DEPRECATION")
            val uiOptions = android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = decorView.systemUiVisibility or uiOptions

            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            // 设置状态栏和导航栏
            setStatusNavigationBar(window,false)
        }
    }
    
    /**
     * 创建X5DownloadListener
     */
    private fun createDownloadListener(): com.tencent.smtt.sdk.DownloadListener {
        // For any mimetype containing "image", the URL is decoded as base64 into a bitmap and
        // saved as "qrcode_<millis>.jpg". A null bitmap shows the failure toast. Other types open
        // the URL in a browsable ACTION_VIEW intent.
        return com.tencent.smtt.sdk.DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            // 检查是否为图片类型（包括base64）
            if (mimetype != null && mimetype.contains("image")) {
                // 处理图片下载（包括base64和普通图片URL）
                val bitmap = Utils.base64ToBitmap(url!!)
                if (bitmap != null) {
                    val context = this@X5GameWebViewActivity
                    val fileName = "qrcode_${System.currentTimeMillis()}.jpg"
                    // 保存图片到相册
                    val savedPath = Utils.saveImageToGallery(context, bitmap, fileName)
                    // An empty path from saveImageToGallery counts as a failed save.
                    if (savedPath.isEmpty()) {
                        ToastUtils.showShort(getString(R.string.download_failed))
                    }else{
                        ToastUtils.showShort(getString(R.string.download_success))
                    }

                }else{
                    ToastUtils.showShort(getString(R.string.download_failed))
                }
            } else {
                // 处理其他文件类型（非图片）
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.data = Uri.parse(url!!)
                startActivity(intent)
            }
        }
    }
    
    /**
     * 处理大厅按钮点击 - 优先WebView返回
     */
    fun onLobbyButtonClick() {
        // 优先处理WebView返回
        if (webView != null && webView!!.canGoBack()) {
            // Steps back through the page history while there is any. Otherwise it falls through
            // to the activity's default back handling, which the notice dialogs use as "back to
            // lobby".
            webView!!.goBack()
        } else {
            super.onBackPressed()
        }
    }
    
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // A RESULT_OK with data sends a one-element array. Other result codes send null, and an OK
        // without data sends nothing. In every case the callback is cleared, so the next chooser
        // can store a new one.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (resultCode == RESULT_OK) {
                val result = data?.data
                if (result != null) {
                    fileUploadCallback?.onReceiveValue(arrayOf(result))
                }
            } else {
                fileUploadCallback?.onReceiveValue(null)
            }
            fileUploadCallback = null
        } else if (requestCode == 2001) {

            // Results for code 2001 are forwarded only while a bottom dialog instance exists;
            // otherwise they are dropped.
            if (bottomWebDialog != null) {
                bottomWebDialog!!.handleFileChooserResult(resultCode, data)

            }
        }
    }
    
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        
        // 如果底部Web弹框显示且当前不是竖屏，强制竖屏
        if (isBottomWebDialogShowing && newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            // Changing requestedOrientation here corrects a rotation that reached the activity
            // while the bottom dialog was open.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
    
    override fun onCreateContextMenu(menu: ContextMenu, v: android.view.View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // The menu is built only when the long-pressed element is an image or an image inside a
        // link. result.extra then holds the image source.
        val result = webView?.hitTestResult
        if (result != null && (result.type == WebView.HitTestResult.IMAGE_TYPE ||
            result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
        ) {
            menu.setHeaderTitle(getString(R.string.download_tips))
            menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.save_picture))
                .setOnMenuItemClickListener { _ ->
                    val url = result.extra
                    // A source that is not a valid URL, such as a data URI, is saved through the
                    // base64 path. A valid URL is queued with DownloadManager into Pictures. The
                    // success toast appears as soon as the download is queued, and returning false
                    // lets normal menu handling continue.
                    if (!URLUtil.isValidUrl(url)) {
                        // 处理base64图片
                        if (url != null) {
                            val fileName = "qrcode_${System.currentTimeMillis()}.jpg"
                            createAndSaveFileFromBase64Url(url, fileName)
                        }
                        return@setOnMenuItemClickListener false
                    }
                    val request = DownloadManager.Request(Uri.parse(url)).apply {
                        allowScanningByMediaScanner()
                        setMimeType("image/jpeg")
                        setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_PICTURES,
                            File.separator + "qrcode_${System.currentTimeMillis()}.jpg"
                        )
                    }
                    (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                    Toast.makeText(this, getString(R.string.download_success), Toast.LENGTH_LONG).show()
                    false
                }
        }
    }
    
    /**
     * Returns the saved path, or an empty string after showing the failure toast and logging the
     * error.
     */
    private fun createAndSaveFileFromBase64Url(url: String, fileName: String): String {
        val result = Utils.saveFileFromBase64Url(this, url, fileName, true)
        if (result.success) {
            Toast.makeText(this, getString(R.string.download_success), Toast.LENGTH_LONG).show()
            return result.path ?: ""
        } else {
            Toast.makeText(this, getString(R.string.download_failed) + ": " + result.error, Toast.LENGTH_LONG).show()
            Log.e(TAG, "保存文件失败: ${result.error}")
            return ""
        }
    }
    
    /**
     * Every cleanup step has its own try, so one failure cannot skip the rest. The WebView is
     * released last, after its client's cleanup and after the overlays are removed, and
     * super.onDestroy runs at the very end.
     */
    override fun onDestroy() {
        
        // 清理自定义全屏状态，避免泄漏
        if (isInCustomFullscreen) {
            try {
                hideCustomFullscreen()
            } catch (e: Exception) {
                ErrorLogger.logMessage("退出全屏时出错: ", e.message, TAG)
                // If leaving fullscreen throws, the state is reset by hand so nothing keeps a
                // reference to the fullscreen view.
                isInCustomFullscreen = false
                customFullscreenView = null
            }
        }
        
        // 清理权限请求回调，避免内存泄露
        pendingPermissionRequest?.let {
            try {
                // Denying the stored request means the page receives an answer instead of waiting
                // forever.
                it.deny()
            } catch (e: Exception) {
                Log.w(TAG, "Error denying pending permission request", e)
            }
        }
        pendingPermissionRequest = null
        

        
        // 清理X5WebViewClient的资源
        try {
            val webViewClient = webView?.webViewClient
            if (webViewClient is X5WebViewClient) {
                webViewClient.cleanup()
            }
        } catch (e: Exception) {
            Log.e(TAG, "WebViewClient 资源清理失败", e)
        }
        
        // 清理底部Web弹框
        try {
            // The flag is cleared only when a dialog instance exists.
            if (isBottomWebDialogShowing) {
                bottomWebDialog?.let { dialog ->
                    dialog.dismiss()
                    isBottomWebDialogShowing = false
                    bottomWebDialog = null
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logMessage("清理底部Web弹框时出错: ", e.message, TAG)
        }
        
        // 清理NoticeDialog弹框
        try {
            if (isNoticeDialogShowing) {
                noticeDialogView?.let { dialog ->
                    rootView.removeView(dialog)
                    isNoticeDialogShowing = false
                    noticeDialogView = null
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logMessage("清理NoticeDialog弹框时出错: ", e.message, TAG)
        }
        
        // 清理Loading管理器
        try {
            loadingManager?.destroy()
        } catch (e: Exception) {
            ErrorLogger.logMessage("清理Loading管理器时出错: ", e.message, TAG)
        }
        
        // 清理大厅按钮
        try {
            lobbyButton?.let { lobby ->
                (lobby.parent as? ViewGroup)?.removeView(lobby)
            }
            lobbyButton = null
        } catch (e: Exception) {
            ErrorLogger.logMessage("清理Lobby按钮时出错: ", e.message, TAG)
        }
        
        // 清理MMKV数据，避免持久化残留
        try {
            val mmkv = MMKV.defaultMMKV()
            // Deleting the key makes the next onCreate fall back to "Home" for the lobby button
            // label.
            mmkv.removeValueForKey("game_button_text")
        } catch (e: Exception) {
            ErrorLogger.logMessage("清理MMKV数据时出错: ", e.message, TAG)
        }
        
        // 销毁WebView，保证JS回调、资源不再引用Activity
        try {
            // A pooled WebView goes back to WebViewPool. Otherwise it is detached from its parent
            // and destroyed.
            webView?.let { wv ->
                if (useWebViewPool) {
                    // 使用WebView池，释放回池中
                    WebViewPool.getInstance().releaseWebView(wv)
                } else {
                    // 直接销毁WebView
                    (wv.parent as? ViewGroup)?.removeView(wv)
                    wv.destroy()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logMessage("销毁WebView时出错: ", e.message, TAG)
        }
        
        super.onDestroy()
    }
    
    
    /**
     * This pauses the WebView and leaves fullscreen. isBottomWebDialogShowing is not reset here;
     * only the dialog's onClose callback, set in showBottomWebDialog, and onDestroy clear it.
     */
    override fun onPause() {
        super.onPause()

        // 暂停WebView
        webView?.onPause()
        
        // 如果在自定义全屏模式，退出全屏
        if (isInCustomFullscreen) {
            try {
                hideCustomFullscreen()
            } catch (e: Exception) {
                ErrorLogger.logMessage("暂停时退出全屏出错: ", e.message, TAG)
            }
        }
    
    
        if (isBottomWebDialogShowing){
        bottomWebDialog?.let { dialog ->
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    ErrorLogger.logMessage("暂停时关闭底部Web弹框出错: ", e.message, TAG)
                }
            }
    }
    }
    
    override fun onResume() {
        super.onResume()

        // 恢复WebView
        webView?.onResume()
        
           // 保持沉浸式模式
        if (fullScreen){
        // Immersive mode is applied again on every resume, since other screens or dialogs may have
        // changed the bar state.
        enableImmersiveMode()
        }


    }


 

    
    
 
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) // 关键：更新Intent，这样getIntent()才能获取到新数据

        // 新的游戏地址：按新的方向加载
        val url = intent.getStringExtra("url")
        // Only a non-empty URL that differs from webUrl replaces the page, and then orientation
        // and platform code are read from the same intent. Sending the same URL again keeps the
        // current page and its history.
        if (!url.isNullOrEmpty() && url != webUrl) {
            webUrl = url
            orientationMode = intent.getStringExtra("orientation") ?: ORIENTATION_AUTO
            platformCode = intent.getStringExtra("platformCode") ?: ""
            setScreenOrientation()
            showLoading()
            webView?.loadUrl(webUrl)
        }

        // 重置页面状态，确保页面可用性
        webView?.let { wv ->
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs after 300ms on every new intent, even when no reload happened. It forces
                // the body and root element to be displayed, visible and fully opaque.
                val js = "document.body.style.display='block';document.documentElement.style.display='block';document.body.style.visibility='visible';document.body.style.opacity='1';"
                wv.evaluateJavascript(js, null)
            }, 300)
        }
    }
    
    /**
     * The back key is handled in a fixed order: bottom dialog, then notice overlay, then custom
     * fullscreen, then WebView history, then default handling. Each overlay step consumes the key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 如果底部Web弹框显示，点击返回隐藏
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If the flag is set but no dialog instance exists, control moves on to the next
            // check.
            if (isBottomWebDialogShowing) {
                bottomWebDialog?.let { dialog ->
                    dialog.dismiss()
                    return true
                }
            }
            
            // 如果NoticeDialog弹框显示，点击返回关闭
            if (isNoticeDialogShowing) {
                noticeDialogView?.let { dialog ->
                    rootView.removeView(dialog)
                    isNoticeDialogShowing = false
                    noticeDialogView = null
                    return true
                }
            }
            
            // 如果在自定义全屏模式，先退出全屏
            if (isInCustomFullscreen) {
                hideCustomFullscreen()
                return true
            }
        }
        
        // With enabledGoBack false, back skips the history check and goes straight to default
        // handling.
        if (!enabledGoBack) {
            return super.onKeyDown(keyCode, event)
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView!!.canGoBack()) {
            webView!!.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only CAMERA was requested, so grantResults[0] is its result. An empty array, for
            // example from a cancelled dialog, counts as a denial. The stored request is cleared
            // either way.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 授权通过，在主线程授予网页请求的资源
                pendingPermissionRequest?.let { request ->
                    runOnUiThread {
                        request.grant(request.resources)
                    }
                }
            } else {
                pendingPermissionRequest?.deny()
            }
            pendingPermissionRequest = null
        }
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        // 保存 enabledGoBack 状态
        outState.putBoolean("web_enabledGoBack", enabledGoBack)
        // The flag is written before super so it is saved in the same bundle.
        super.onSaveInstanceState(outState)
    }
    
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // 恢复 enabledGoBack 状态
        enabledGoBack = savedInstanceState.getBoolean("web_enabledGoBack", true)
        super.onRestoreInstanceState(savedInstanceState)
    }
    
    // ==================== Web弹框相关方法 ====================
    
    /**
     * 显示HomeNoticeDialog弹框
     */
    private fun showHomeNoticeDialog() {
        // 检查Activity状态
        if (isFinishing || isDestroyed) {
            // Does nothing while the activity is finishing or destroyed, since rootView may
            // already be torn down.
            Log.w(TAG, "Activity is finishing or destroyed, cannot show dialog")
            return
        }
        
        try {
            // Any notice already showing is removed first, so there is never more than one in
            // rootView.
            if (isNoticeDialogShowing) {
                noticeDialogView?.let { dialog ->
                    rootView.removeView(dialog)
                    isNoticeDialogShowing = false
                    noticeDialogView = null

                }
            } 
            
            val composeView = ComposeView(this).apply {

                // The composition is disposed when the view tree's lifecycle is destroyed. Inside
                // the callbacks below, "this" is this ComposeView, so closeDialog removes this
                // exact view.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                
                setContent {
                   LitianTheme(dynamicColor = false) {
                    // "Back to lobby" closes the overlay and then calls onLobbyButtonClick, which
                    // either goes back in page history or leaves the activity.
                    NoticeDialog(
                        onClose = {closeDialog(this)},
                        onIgnore = {closeDialog(this)},
                        onBackToLobby = {
                             closeDialog(this)
                           onLobbyButtonClick()
                        },
                        platformStyle = if (kcStyle == "blue") NoticeDialogStyle.BLUE else NoticeDialogStyle.RED,
                        message = getString(R.string.balance_sync_reminder),
                        backToLobbyText = getString(R.string.return_to_lobby),
                        continueGameText = getString(R.string.continue_game)
                    )
                   }
                }
            }
            
            //  创建全屏布局参数
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            
            // The overlay fills rootView and is added last, so it covers the WebView and the
            // drawer.
            noticeDialogView = composeView
            
            if (noticeDialogView != null) {
                // 直接添加到 rootView
                rootView.addView(noticeDialogView, layoutParams)
                isNoticeDialogShowing = true
            }
        } catch (e: Exception) {
            LogUtils.e("showHomeNoticeDialog  "+e)
        }

       
    }


    
    /**
     * 显示WalletNoticeDialog弹框
     */
    private fun showWalletNoticeDialog() {
        // The old view is removed, and noticeDialogView and the flag are overwritten just below.
        if (isNoticeDialogShowing) {
            noticeDialogView?.let { dialog ->
                rootView.removeView(dialog)
            }
        } 
        
        val composeView = ComposeView(this).apply {

            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            
            setContent {
               LitianTheme {
                // "Ignore" closes the notice and then opens the wallet page in the bottom dialog.
                NoticeDialog(
                    onClose = {closeDialog(this)},
                    onIgnore = {
                        closeDialog(this)
                        showBottomWebDialog()
                    },
                    onBackToLobby = {
                       closeDialog(this)
                        onLobbyButtonClick()
                    },
                    platformStyle = if (kcStyle == "blue") NoticeDialogStyle.BLUE else NoticeDialogStyle.RED
                )
               }
            }
        }
        
        //  创建全屏布局参数
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        
        noticeDialogView = composeView
        // 直接添加到 rootView
        noticeDialogView?.let { dialog ->
            rootView.addView(dialog, layoutParams)
            // The flag is set only after the view has been added.
            isNoticeDialogShowing = true
        }
    }
    
    /**
     * 显示底部Web弹框
     */
    fun showBottomWebDialog() {
        // The current host is parsed with java.net.URL, so a malformed host string throws here. An
        // empty host opens nothing. The wallet path with platformCode is built only when App.fromK
        // is set and kcStyle is non-empty; otherwise the dialog gets an empty URL.
        val host = URL(HostURLManager.getCurrentHost(this)).host!!
            if (host.isNotEmpty()) {
                                // 根据平台类型构建URL
                val targetUrl = if (App.fromK && kcStyle.isNotEmpty()) {
                    "https://${host}/#/wallet/recharge?isIframe=true&platformCode=${platformCode}"
                } else {
                    ""
                }
        
        // 创建新的弹框实例
        bottomWebDialog = BottomWebDialog(
            context = this,
            url = targetUrl,
            onClose = {
                isBottomWebDialogShowing = false
                setScreenOrientation() // 恢复屏幕方向
                bottomWebDialog = null
            }
        )
        
        // 添加到主界面
        rootView.addView(bottomWebDialog)
        
        // The flag is set before setScreenOrientation so that call forces portrait. onClose clears
        // the flag and restores orientationMode.
        isBottomWebDialogShowing = true
        setScreenOrientation() // 设置竖屏
        
        // 显示弹框
        bottomWebDialog?.show()
    }
    
    }
}
