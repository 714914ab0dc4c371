/*
 * Exposes native Android features to the page in the activity's WebView through the inner
 * JSInterface object that getJSInterface returns, so page scripts can share content, read and
 * write stored values, open games, the Play Store and payment links, check for updates and start a
 * Google login. Bridge methods are called on a WebView background thread, so methods that build
 * dialogs or start screens post their work with ThreadUtils.runOnUiThread or
 * activity.runOnUiThread. State persists in the default MMKV store (invite code, client data,
 * fallback device ID, game button text) and in MainActivity fields such as enabledGoBack and
 * uiStyle. Google login results return to the page as a javascript: call loaded through
 * webViewManager.
 */
package com.ic.kgptf181.web

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ThreadUtils
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.ic.kgptf181.MainActivity
import com.ic.kgptf181.R
import com.ic.kgptf181.X5GameWebViewActivity
import com.ic.kgptf181.auth.GoogleAccountManager
import com.ic.kgptf181.auth.TraditionalGoogleSignInManager
import com.ic.kgptf181.crashlytics.CrashlyticsUtils
import com.ic.kgptf181.update.DialogStyle
import com.ic.kgptf181.update.UpdateDialogBackgroundStyle
import com.ic.kgptf181.update.UpdateInfo
import com.ic.kgptf181.update.UpdateManager
import com.ic.kgptf181.utils.MMKVUtils
import com.ic.kgptf181.utils.Utils
import com.tencent.mmkv.MMKV
import com.tencent.vasdolly.common.V1SchemeUtil
import com.tencent.vasdolly.common.V2SchemeUtil
import com.tencent.vasdolly.common.apk.SignatureNotFoundException
import com.tencent.vasdolly.helper.ChannelReaderUtil

import io.openinstall.api.OpData
import io.openinstall.api.OpError
import io.openinstall.api.OpenInstall
import io.openinstall.api.ResultCallBack

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONObject

/**
 * JavaScript接口管理器
 * 负责管理WebView的JavaScript接口，提供原生功能给Web页面
 * 包含各种JavaScript调用的处理逻辑，如游戏跳转、提示框、Google登录等
 */
class JSInterfaceManager(
    private val activity: AppCompatActivity,
    private val webViewManager: AgentWebManager
) {

    // Google登录相关成员变量
    private val traditionalGoogleSignInManager = TraditionalGoogleSignInManager.getInstance()
    /**
     * Used only by the sign-in success callback, which saves the chosen account before the ID
     * token is sent to the page.
     */
    private val googleAccountManager = GoogleAccountManager.getInstance(activity)

    /**
     * 创建JavaScript接口实例
     * @return JSInterface - JavaScript接口对象
     */
    fun getJSInterface(): JSInterface {
        // Returns a new inner instance on every call. All instances share the outer activity and
        // managers, and the class keeps no fields of its own, so every value that outlives a call
        // is kept in MMKV or on the activity.
        return JSInterface()
    }

    /**
     * JavaScript接口类
     * 使用@JavascriptInterface注解暴露给WebView的方法
     */
    inner class JSInterface {
        /**
         * 分享功能
         * 支持文本分享和图片分享
         * @param title 分享标题
         * @param imageBase64 图片Base64数据（可选）
         * @param text 分享文本（可选）
         */
        @JavascriptInterface
        fun share(title: String?, imageBase64: String?, text: String?) {
            // Returns early only when both title and image are missing, so text is never shared on
            // its own. For example, share("", "", "hi") does nothing, while share("T", null, "hi")
            // shares plain text.
            if (title == null || title.isEmpty()) {
                if (imageBase64 == null || imageBase64.isEmpty()) {
                    return
                }
            }

            // Decoding, the file write and the chooser launch all run inside this UI-thread block.
            // An early return inside it leaves only the lambda, and the bridge call has already
            // returned by then.
            ThreadUtils.runOnUiThread {
                val shareIntent = Intent()

                // Any failure in decoding, writing, building the FileProvider URI or starting the
                // chooser is logged, and nothing is shared.
                try {
                    shareIntent.setAction(Intent.ACTION_SEND)

                    // When an image is present it sets the type, and text and title are still
                    // added as extras below. Otherwise the share is sent as text/plain.
                    if (imageBase64 != null && imageBase64.isNotEmpty()) {
                        val bitmap: Bitmap? = Utils.base64ToBitmap(imageBase64)
                        if (bitmap == null) {
                            // If the Base64 cannot be decoded into a bitmap, the share is dropped
                            // without a log entry.
                            return@runOnUiThread
                        }

                        // 保存图片文件
                        val fileName = "share_" + System.currentTimeMillis() + ".jpg"
                        // The file goes in the app cache directory with a name that differs for
                        // each millisecond, so two shares in a row do not write to the same file.
                        val imageFile = File(activity.cacheDir, fileName)
                        // use closes the stream even when compress throws. A quality of 100 is the
                        // highest JPEG quality.
                        FileOutputStream(imageFile).use { out ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        }

                        // 通过FileProvider获取图片URI
                        val uri: Uri? = FileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".fileprovider", imageFile
                        )
                        // The authority must match a FileProvider declared for packageName +
                        // ".fileprovider" that covers the cache directory. Otherwise getUriForFile
                        // throws, and the catch below handles it.
                        shareIntent.setType("image/*")
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                        // Without this read grant, the receiving app could not open the content
                        // URI.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } else {
                        shareIntent.setType("text/plain")
                    }

                    if (text != null && !text.isEmpty()) {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
                    }

                    if (title != null && !title.isEmpty()) {
                        shareIntent.putExtra(Intent.EXTRA_TITLE, title)
                    }

                    // A null title gives the chooser an empty heading.
                    val chooser = Intent.createChooser(shareIntent, title ?: "")
                    activity.startActivity(chooser)
                } catch (e: Exception) {
                    LogUtils.e("JSInterface", "Share failed", e)
                }
            }
        }

        /**
         * 设置客户ID（AppsFlyer功能）
         * @param customerUserId 客户用户ID
         */
        @JavascriptInterface
        fun setCustomerUserId(customerUserId: String?) {
            // While the AppsFlyer SDK is stopped, the ID is not forwarded.
            if (AppsFlyerLib.getInstance().isStopped()) {
                return
            }
            // Null or blank IDs are ignored, and surrounding whitespace is trimmed. For example, "
            // u42 " is sent as "u42".
            if (customerUserId != null && !customerUserId.isBlank()) {
                AppsFlyerLib.getInstance().setCustomerUserId(customerUserId.trim())
            }
        }


        /**
         * Triggers a single OpenInstall install-parameter request per install. It returns "0" on
         * the first call and "" on every later call. The flag is written as soon as the request is
         * issued, so later calls return "" even before the callback runs or after it fails. The
         * result reaches the page only through getInviteCode.
         */
        @JavascriptInterface
        fun preInviteCode(): String {
            val kv = MMKV.defaultMMKV()
            val getInviteCodeSuccess = kv.decodeBool("getInviteCodeSuccess", false)

            if (!getInviteCodeSuccess) {
                // 只调用一次，通过回调结果更新 MMKV
                OpenInstall.getInstance().getInstallParam(object : ResultCallBack<OpData?> {
                    override fun onResult(opdata: OpData?) {
                        // A non-empty channel code is stored under inviteCode. A null or empty
                        // code leaves any earlier value untouched.
                        val channelCode = opdata?.getChannelCode()
                        if (channelCode!=null && channelCode.isNotEmpty()) {
                            MMKV.defaultMMKV().putString("inviteCode", channelCode)
                        }
                    }

                    // An error leaves inviteCode unset, and the request is not repeated, because
                    // the flag below is already true.
                    override fun onError(opError: OpError?) {
                        // 忽略错误，不影响主流程
                    }
                })


                kv.putBoolean("getInviteCodeSuccess", true)
                return "0"
            }

            return  ""
        }

        /**
         * 获取邀请码
         * 从MMKV中读取之前保存的邀请码
         * @return String 邀请码，如果没有则返回空字符串
         */
        @JavascriptInterface
        fun getInviteCode(): String {
            // 从 MMKV 读取邀请码
            return MMKV.defaultMMKV().getString("inviteCode", "") ?: ""
        }

        /**
         * 获取客户端数据（通用键值对存储）
         * @param key 数据键名
         * @return String 存储的数据值，如果不存在则返回空字符串
         */
        @JavascriptInterface
        fun getClientData(key: String): String {

            // Reads any string key in the default MMKV store, including keys written by other
            // native code. A missing key gives "", the same as a key holding an empty string.
            return MMKV.defaultMMKV().getString(key, "") ?: ""
        }

        /**
         * Stores any key and value in the default MMKV store, overwriting an earlier value.
         * getClientData reads the value back.
         */
        @JavascriptInterface
        fun saveClientData(key: String, value: String) {
            MMKV.defaultMMKV().putString(key, value)
        }

        /**
         * 清空指定键保存的数据
         * @param key 数据键名
         */
        @JavascriptInterface
        fun clearInfo(key: String) {
            // Writes an empty string through MMKVUtils instead of removing the key.
            MMKVUtils.putString(key, "")
        }

        /**
         * 启动第三方支付
         * 通过Intent调用外部支付应用
         * @param url 支付链接或Scheme URL
         */
        @JavascriptInterface
        fun callPay(url: String) {
            var intent: Intent? = null
            // An empty URL does nothing. The intent is started directly on the bridge thread.
            if (url.length > 0) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    activity.startActivity(intent)
                } catch (ex: Exception) {
                    // A failure, such as a scheme with no app to handle it, is only printed and is
                    // not reported to the page.
                    ex.printStackTrace()
                }
            }
        }

        /**
         * 显示原生提示框
         * @param text 提示文本
         */
        @JavascriptInterface
        fun alert(text: String?) {
            // The dialog is built on the UI thread. Its OK button has a null listener, so it only
            // dismisses the dialog. A null text shows an empty message.
            ThreadUtils.runOnUiThread {
                AlertDialog.Builder(activity).apply {
                    setMessage(text)
                    setPositiveButton(activity.getString(R.string.ok), null)
                }.show()
            }
        }

        /**
         * 跳转到游戏WebView
         * 使用自动屏幕方向
         * @param url 游戏URL
         */
        @JavascriptInterface
        fun toGameWebview(url: String) {
            // Unlike the three-argument overload, this one works from any AppCompatActivity. It
            // fixes the orientation to "auto", sends no platformCode and does not touch
            // MainActivity fields.
            if (url.isEmpty()) return

            ThreadUtils.runOnUiThread {
                // 打开游戏前先预加载游戏网页
                WebViewPool.getInstance().preloadUrl(url)

                val intent = Intent(activity, X5GameWebViewActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("orientation", "auto")
                activity.startActivity(intent)
            }

        }

        /**
         * 跳转到游戏WebView
         * @param url 游戏URL
         * @param orientation 屏幕方向
         */
        @JavascriptInterface
        fun toGameWebview(url: String, orientation: String) {
            // Delegates with an empty platformCode, so the MainActivity-only rules of the
            // three-argument overload apply.
            toGameWebview(url, orientation, "")
        }

        /**
         * 跳转到游戏WebView
         * 支持指定平台代码和屏幕方向
         * @param url 游戏URL
         * @param orientation 屏幕方向
         * @param platformCode 平台代码
         */
        @JavascriptInterface
        fun toGameWebview(url: String, orientation: String, platformCode: String) {
            if (url.isEmpty()) return
            ThreadUtils.runOnUiThread {
                // The whole launch happens only when the host is MainActivity. With any other host
                // the call is silently ignored.
                if (activity is MainActivity) {
                    activity.isReturningFromGameWebview = true
                    WebViewPool.getInstance().preloadUrl(url)

                    // 根据当前页面决定游戏页返回按钮的文字
                    val buttonText = if (webViewManager.getCurrentUrl().contains("home/allOnlineGames")) "Lobby" else "Home"
                    MMKV.defaultMMKV().putString("game_button_text", buttonText)

                    activity.isReturningFromGameWebview = true
                    val intent = Intent(activity, X5GameWebViewActivity::class.java)
                    // formCode is recorded on the activity before the game screen starts, in
                    // addition to the platformCode extra.
                    activity.formCode = platformCode
                    intent.putExtra("url", url)
                    intent.putExtra("orientation", orientation)
                    intent.putExtra("platformCode", platformCode)
                    activity.startActivity(intent)
                }
            }
        }

        /**
         * 启用物理返回键
         * 允许用户使用设备的返回按钮
         */
        @JavascriptInterface
        fun enabledBack() {
            // Only MainActivity has this flag. With any other host the call has no effect.
            if (activity is MainActivity) {
                activity.enabledGoBack = true
            }
        }

        /**
         * 获取设备ID
         * 使用Android系统ID作为设备标识符，如果获取失败则生成备用ID
         * @return String 设备ID
         */
        @SuppressLint("HardwareIds")
        @JavascriptInterface
        fun getDeviceId(): String {
            // ANDROID_ID is used when it is non-empty. A null or empty value, or an exception,
            // which is also recorded in Crashlytics, falls through to the cached fallback ID.
            try {
                val androidId = Settings.Secure.getString(
                    activity.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                if (androidId != null && androidId.isNotEmpty()) {
                    return androidId
                }
            } catch (e: Exception) {
                CrashlyticsUtils.recordException(e, "getDeviceId")
            }
            // 如果 ANDROID_ID 获取失败，生成一个备用ID
            return generateFallbackDeviceId()
        }

        /**
         * 获取系统版本
         * @return String 系统版本号
         */
        @JavascriptInterface
        fun getOsVersionRelease(): String? {
            // Returns the user-visible release string, for example "13".
            return Build.VERSION.RELEASE
        }

        /**
         * 检查指定包名的应用是否已安装
         * @param pkg 应用包名
         * @return Boolean 是否已安装
         */
        @JavascriptInterface
        fun isAppInstalled(pkg: String): Boolean {
            // An empty package name returns false without querying the package manager.
            return if (pkg.isNotEmpty()) {
                AppUtils.isAppInstalled(pkg)
            } else {
                false
            }
        }

        /**
         * 禁用物理返回键
         * 阻止用户使用设备的返回按钮
         */
        @JavascriptInterface
        fun disabledBack() {
            if (activity is MainActivity) {
                activity.enabledGoBack = false
            }
        }

        /**
         * 横屏模式
         * 横屏模式伪装禁用返回
         */
        @JavascriptInterface
        fun toLandscape() {
            // Changes only the back-key flag and does not rotate the screen.
            disabledBack()
        }

        /**
         * 竖屏模式
         * 竖屏模式伪装启用返回
         */
        @JavascriptInterface
        fun toPortrait() {
            // Changes only the back-key flag and does not rotate the screen.
            enabledBack()
        }

        /**
         * 复制文本到剪贴板
         * @param text 要复制的文本
         */
        @JavascriptInterface
        fun writeClipboard(text: String) {
            // Runs directly on the bridge thread, without posting to the UI thread.
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            // "text" is only the clip's label. The copied content is the argument.
            val clip = ClipData.newPlainText("text", text)

            clipboard.setPrimaryClip(clip)
        }

        /**
         * 读取剪贴板文本
         * @return String 剪贴板中的文本
         */
        @JavascriptInterface
        fun getClipboardText(): String {
            // Converts the CharSequence that ClipboardUtils returns into a String for the page.
            return ClipboardUtils.getText().toString()
        }

        /**
         * 检查更新，并设置更新弹窗样式
         *
         * @param updateInfo JSON字符串形式的更新信息
         * @param from 标识更新信息来源或样式的标识符
         *
         * updateInfo 格式
         *
         * var windowUpdateInfo = {
         *   "downloadUrl": "...",
         *   "versionCode": 101, // 整型
         *   "forceUpdate": true
         * };
         *
         * 当更新可用时，在UI线程上显示更新对话框
         */
        @JavascriptInterface
        fun checkUpdate(updateInfo: String, from: String) {
            // Only a MainActivity host is handled. "red" and "blue" choose the dialog style, and
            // any other value leaves uiStyle as it was.
            if (activity !is MainActivity) return

            when (from) {
                "red" -> {
                    activity.uiStyle = DialogStyle.RED
                }
                "blue" -> {
                    activity.uiStyle = DialogStyle.BLUE
                }
            }

            // from is stored under KC_STYLE even when it matched neither style.
            MMKVUtils.putString(MMKVUtils.KC_STYLE, from, null)

            try {
                // Malformed JSON throws, and the catch below records it. Missing fields fall back
                // to the opt defaults: "" for downloadUrl, 0 for versionCode and false for
                // forceUpdate.
                val json = JSONObject(updateInfo)
                val downloadUrl = json.optString("downloadUrl")
                val versionCode = json.optInt("versionCode")
                val forceUpdate = json.optBoolean("forceUpdate")

                val updateInfoObj = UpdateInfo(downloadUrl, versionCode, forceUpdate)

                // The installed version code comes from the package manager.
                // UpdateManager.checkUpdate compares it with the offered code and decides whether
                // to show the dialog.
                val currentVersionCode = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
                val updateManager = UpdateManager(activity)

                if (updateManager.checkUpdate(updateInfoObj, currentVersionCode)) {
                    activity.runOnUiThread {
                        // showKCUpdateDialog is nullable, so nothing is shown when the activity
                        // has not set it.
                        activity.showKCUpdateDialog?.invoke(updateInfoObj)
                    }
                }
            } catch (e: Exception) {
                CrashlyticsUtils.recordException(e, "checkUpdatekc")
                e.printStackTrace()
            }
        }

        /**
         * 检查更新，并按主题设置更新弹窗背景样式
         *
         * @param updateInfo JSON字符串形式的更新信息
         * @param from 标识更新信息来源或样式的标识符
         *
         * 当更新可用时，在UI线程上显示更新对话框
         */
        @JavascriptInterface
        fun checkIcUpdate(updateInfo: String, from: String) {
            // "white" chooses LIGHT_WHITE. "theme_4" and "theme_8" choose BLACK. "theme_1",
            // "theme_2", "theme_3", "theme_6" and "default" choose DARK_BLUE. Any other value
            // keeps the previous uiIcStyle. Unlike checkUpdate, from is not stored.
            if (activity !is MainActivity) return

            when (from) {
                "white" -> {
                    activity.uiIcStyle = UpdateDialogBackgroundStyle.LIGHT_WHITE
                }

                "theme_8" -> {
                    activity.uiIcStyle = UpdateDialogBackgroundStyle.BLACK
                }

                "theme_6" -> {
                    activity.uiIcStyle = UpdateDialogBackgroundStyle.DARK_BLUE
                }

                "theme_4" -> {
                    activity.uiIcStyle = UpdateDialogBackgroundStyle.BLACK
                }

                "theme_3" -> {
                    activity.uiIcStyle = UpdateDialogBackgroundStyle.DARK_BLUE
                }

                "theme_1" -> {
                    activity.uiIcStyle = UpdateDialogBackgroundStyle.DARK_BLUE
                }

                "theme_2" -> {
                    activity.uiIcStyle = UpdateDialogBackgroundStyle.DARK_BLUE
                }

                "default" -> {
                    activity.uiIcStyle = UpdateDialogBackgroundStyle.DARK_BLUE
                }
            }

            try {
                // Parses the JSON the same way as checkUpdate, but a positive result opens
                // showUpdateDialog instead of the KC dialog.
                val json = JSONObject(updateInfo)
                val downloadUrl = json.optString("downloadUrl")
                val versionCode = json.optInt("versionCode")
                val forceUpdate = json.optBoolean("forceUpdate")

                val updateInfoObj = UpdateInfo(downloadUrl, versionCode, forceUpdate)

                val currentVersionCode = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
                val updateManager = UpdateManager(activity)

                if (updateManager.checkUpdate(updateInfoObj, currentVersionCode)) {
                    activity.runOnUiThread {
                        activity.showUpdateDialog?.invoke(updateInfoObj)
                    }
                }
            } catch (e: Exception) {
                // Failures are recorded with a tag that tells them apart from checkUpdate
                // failures.
                CrashlyticsUtils.recordException(e, "checkUpdateic")
                e.printStackTrace()
            }
        }

        /**
         * 获取保存的Scheme信息
         * @return String Scheme信息，如果没有则返回空字符串
         */
        @JavascriptInterface
        fun getSchemeInfo(): String {
            // Returns the stored scheme information, or "" when none is saved.
            return MMKVUtils.getString(MMKVUtils.SCHEME_INFO, "")
        }

        /**
         * 获取产品快速登录配置
         * @return String 产品快速登录配置json
         */
        @JavascriptInterface
        fun getAppQuickLoginJson(): String {
            // The JSON comes from a string resource, so it is fixed at build time.
            return activity.getString(R.string.quickLoginJson)
        }

        /**
         * 获取当前应用信息
         * @return String 应用信息json
         */
        @JavascriptInterface
        fun getAppinfo(): String {
            // Each field falls back to false, 0 or "" when no AppInfo is available. Any exception
            // returns "{}". A result looks like {"isSystem":false,"minSdkVersion":21,...}.
            try {
                // 获取应用信息（AppInfo实体类）
                val appInfo = AppUtils.getAppInfo()
                return GsonUtils.toJson(
                    mapOf(
                        "isSystem" to (appInfo?.isSystem ?: false),
                        "minSdkVersion" to (appInfo?.minSdkVersion ?: 0),
                        "name" to (appInfo?.name ?: ""),
                        "packageName" to (appInfo?.packageName ?: ""),
                        "packagePath" to (appInfo?.packagePath ?: ""),
                        "targetSdkVersion" to (appInfo?.targetSdkVersion ?: 0),
                        "versionCode" to (appInfo?.versionCode ?: 0),
                        "versionName" to (appInfo?.versionName ?: "")
                    )
                )
            } catch (e: Exception) {
                return "{}"
            }
        }

        /**
         * 获取appsflyerUID
         * @return String UID
         */
        @JavascriptInterface
        fun getAppsFlyerUID(): String {
            // While the SDK is stopped, the page gets "" instead of a UID.
            if(AppsFlyerLib.getInstance().isStopped()){
                return ""
            }
            return AppsFlyerLib.getInstance().getAppsFlyerUID(activity.applicationContext) ?: ""
        }

        /**
         * 打开谷歌商店
         * @param packageName 谷歌商店 产品包名
         */
        @JavascriptInterface
        fun openGooglePlay(packageName: String) {
            // An empty package name opens nothing.
            if(packageName.isEmpty()){
                return
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setData(Uri.parse("market://details?id=$packageName"))
                    // Pinning the package to the Play Store app makes startActivity throw when
                    // that app is missing. The catch then opens the web listing for the same ID.
                    setPackage("com.android.vending")
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                // 如果谷歌商店App未安装，跳到浏览器打开
                val intent: Intent = Intent(Intent.ACTION_VIEW).apply {
                    setData(Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                }
                activity.startActivity(intent)
            }
        }

        /**
         * 获取字符串类型的 xml 配置
         */
        @JavascriptInterface
        fun getStringXmlConfig(key: String): String {
            // getIdentifier returns 0 when no string resource has this name. For example, a key of
            // "app_name" resolves, while an unknown key gives "".
            val resourceId = activity.getResources().getIdentifier(key, "string", activity.getPackageName())
            if (resourceId != 0) {
                return activity.getString(resourceId)
            }
            return ""
        }

        /**
         * 读取APK中的VasDolly渠道信息，内容为JSON时解析返回
         * 先从V2签名块读取，读取结果会被缓存
         * @param context 上下文
         * @return JSONObject? 渠道信息JSON，无法解析时返回null
         */
        @JavascriptInterface
        fun getVasdollyJson(context: Context): JSONObject? {
            // The channel is cached in the static ChannelReaderUtil.mChannelCache. Only the first
            // call reads the APK. Because an empty string is cached as well, later calls never
            // read the APK again.
            if (ChannelReaderUtil.mChannelCache == null) {
                val sourceDir = try {
                    context.applicationInfo?.sourceDir
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
                // sourceDir is the path of the installed base APK.
                val apkFile = File(sourceDir!!)
                println("try to read channel info from apk : " + apkFile.absolutePath)
                var channel: String?
                if (apkFile.exists() && apkFile.isFile) {
                    // 读取APK签名块中的全部ID-Value
                    val idValueMap = try {
                        // Reads all ID-value pairs from the APK signing block. An IOException or a
                        // missing block gives a null map, which leads to an empty channel.
                        V2SchemeUtil.getAllIdValue(V2SchemeUtil.getApkSigningBlock(apkFile))
                    } catch (e: IOException) {
                        e.printStackTrace()
                        null
                    } catch (e: SignatureNotFoundException) {
                        println("APK : " + apkFile.absolutePath + " not have apk signature block")
                        null
                    }
                    println("getByteBufferValueById , destApk " + apkFile.absolutePath + " IdValueMap = " + idValueMap)
                    // The channel bytes are looked up under a fixed ID in the map.
                    val buffer = idValueMap?.get(-2012129793)
                    println("getByteValueById , id = -2012129793 , value = " + buffer)
                    val bytes = if (buffer != null) {
                        // Copies only the bytes between position and limit, shifted by
                        // arrayOffset. For example, with offset 10, position 2 and limit 7, it
                        // copies indices 12 to 16, which is 5 bytes.
                        buffer.array().copyOfRange(
                            buffer.arrayOffset() + buffer.position(),
                            buffer.arrayOffset() + buffer.limit()
                        )
                    } else {
                        null
                    }
                    channel = if (bytes != null && bytes.isNotEmpty()) {
                        // Decodes as UTF-8 and trims. A missing value or zero bytes gives "".
                        String(bytes, Charsets.UTF_8).trim()
                    } else {
                        ""
                    }
                } else {
                    channel = ""
                }
                // When the signing block gives no channel, it falls back to the channel in the ZIP
                // comment. Any exception from that read gives "".
                if (channel.isNullOrEmpty()) {
                    // 签名块中没有渠道信息时，从ZIP注释读取
                    val sourceDirFromZip = try {
                        context.applicationInfo?.sourceDir
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        null
                    }
                    val zipFile = File(sourceDirFromZip!!)
                    channel = try {
                        V1SchemeUtil.readChannel(zipFile)
                    } catch (e: Exception) {
                        println("APK : " + zipFile.absolutePath + " not have channel info from Zip Comment")
                        ""
                    }
                }
                // Whatever was found is cached here, including "".
                ChannelReaderUtil.mChannelCache = channel
            }
            val cachedChannel = ChannelReaderUtil.mChannelCache ?: return null
            return try {
                // Only a value whose trimmed form starts with "{" is parsed. For example, "abc"
                // gives null, {"ch":"a"} gives a JSONObject, and a parse failure gives null.
                if (cachedChannel.trim().startsWith("{")) JSONObject(cachedChannel) else null
            } catch (e: Exception) {
                null
            }
        }

        /**
         * 启动传统Google登录，使用账户选择器
         * @param clientid Google客户端ID
         * @return Boolean 是否成功启动登录
         */
        @JavascriptInterface
        fun startGoogleLogin(clientid: String): Boolean {
            // 初始化传统Google登录管理器
            traditionalGoogleSignInManager.init(activity, clientid)

            // The return value means only that the account picker was started. The login result
            // arrives later through the callback.
            return try {
                // 检查传统Google管理器是否已初始化
                if (traditionalGoogleSignInManager.isInitialized) {
                    // The success callback writes the ID token into this variable before building
                    // the script.
                    var token = ""
                    traditionalGoogleSignInManager.signInWithAccountPicker(activity, clientid,
                        object : TraditionalGoogleSignInManager.SignInCallback {
                            /**
                             * 登录取消
                             */
                            override fun onSignInCancelled() {
                                // Cancellation is only logged, and the page is not notified.
                                LogUtils.e(" googlelogin onSignInCancelled")
                            }

                            /**
                             * 登录失败
                             */
                            override fun onSignInError(errorMessage: String) {
                                // Errors are only logged, and the page is not notified.
                                LogUtils.e(" googlelogin onSignInError$errorMessage")
                            }

                            /**
                             * 登录成功
                             */
                            override fun onSignInSuccess(account: GoogleSignInAccount) {
                                // 保存账户信息
                                googleAccountManager.saveAccount(account)

                                // 获取用户信息并通知Web端
                                token = account.idToken ?: ""

                                // The token is placed in a single-quoted argument to
                                // window.androidBridge.onLoginByAndroid. A null idToken sends ''.
                                val javaScript = "javascript:window.androidBridge.onLoginByAndroid('$token')"

                                // 执行JavaScript脚本
                                webViewManager.loadJavaScript(javaScript)
                            }
                        })
                    return true
                }
                // When the manager did not initialize, no picker is shown and the page gets false.
                false
            } catch (e: Exception) {
                LogUtils.e("JSInterface", "启动传统Google登录失败: ${e.message}")
                false
            }
        }

        /**
         * 生成备用设备ID
         * 当getDeviceId无法获取ANDROID_ID时使用
         * 使用缓存确保同一设备每次生成的ID相同
         * @return String 生成的设备ID
         */
        private fun generateFallbackDeviceId(): String {
            // The ID is stored under fallback_device_id, so later calls return the same value. If
            // generation returns "", that empty string is stored, and the next call tries to
            // generate again.
            return try {
                val mmkv = MMKV.defaultMMKV()
                var deviceId = mmkv.getString("fallback_device_id", "")
                
                if (deviceId.isNullOrEmpty()) {
                    // 生成基于设备信息的哈希ID，而不是随机UUID
                    // 这样同一设备每次生成的ID是相同的
                    deviceId = generateUniqueDeviceId()
                    mmkv.putString("fallback_device_id", deviceId)
                } else {
                    LogUtils.d("JSInterfaceManager", "使用已保存的备用设备ID")
                }
                
                // deviceId is already non-null on both branches. The Elvis only satisfies the
                // String? type that MMKV returns.
                deviceId ?: ""
            } catch (e: Exception) {
                LogUtils.e("JSInterfaceManager", "生成备用设备ID失败", e)
                ""
            }
        }

        /**
         * 生成基于设备信息的唯一设备ID
         * 用于无法获取 ANDROID_ID 时的备用方案
         * 生成的ID是确定性的，相同设备每次生成的ID都相同
         * @return String 生成的设备ID
         */
        private fun generateUniqueDeviceId(): String {
            // The ID depends on the model, manufacturer, brand, release, SDK level and the app's
            // first install time. The same install always gets the same ID, while a reinstall
            // changes the install time and therefore the ID. Any failure returns "".
            return try {
                // 收集稳定的设备信息（这些信息在设备生命周期内不会改变）
                val buildInfo = buildString {
                    append(Build.MODEL)              // 设备型号
                    append("_")
                    append(Build.MANUFACTURER)       // 制造商
                    append("_")
                    append(Build.BRAND)              // 品牌
                    append("_")
                    append(Build.VERSION.RELEASE)    // Android 版本
                    append("_")
                    append(Build.VERSION.SDK_INT)    // SDK 版本
                    
                    // 添加应用首次安装时间作为额外的稳定标识符
                    // 这样即使设备信息相同，不同安装也会有不同的ID
                    // 但同一次安装的设备ID始终保持一致
                    val firstInstallTime = activity.packageManager
                        .getPackageInfo(activity.packageName, 0).firstInstallTime
                    append("_")
                    // For example, the joined input looks like "M_X_b_13_33_123456", with fields
                    // in the order appended.
                    append(firstInstallTime)
                }
                
                // 使用 MD5 生成哈希确保格式一致且固定长度
                val digest = java.security.MessageDigest.getInstance("MD5")
                // Kotlin's toByteArray encodes as UTF-8. MD5 always gives 16 bytes, whatever the
                // input length.
                val hashBytes = digest.digest(buildInfo.toByteArray())
                // Each signed byte becomes two lowercase hex digits, so -1 gives "ff" and 10 gives
                // "0a". The result is always 32 characters.
                hashBytes.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                LogUtils.e("JSInterfaceManager", "生成设备信息哈希失败", e)
                ""
            }
        }
    }
}
