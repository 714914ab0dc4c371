/*
 * Tests the page's JavaScript bridge, JSInterfaceManager.JSInterface, on the main activity. It
 * covers stored client data, the invite code, the device ID, the clipboard, sharing, opening the
 * game screen, alerts, back control, update checks, channel JSON read from an APK file, and Google
 * sign-in. Each method is called directly, and its effect is checked in MMKV, in started intents,
 * in activity fields or in the dialogs shown. The apk helper builds a minimal zip with an APK
 * signing block, so the channel reader can be tested against both the block and the zip comment.
 */
package com.ic.kgptf181.web

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.ic.kgptf181.MainActivity
import com.ic.kgptf181.Start
import com.ic.kgptf181.X5GameWebViewActivity
import com.ic.kgptf181.auth.GoogleAccountManager
import com.ic.kgptf181.auth.TraditionalGoogleSignInManager
import com.ic.kgptf181.update.DialogStyle
import com.ic.kgptf181.update.UpdateDialogBackgroundStyle
import com.ic.kgptf181.utils.MMKVUtils
import com.tencent.mmkv.MMKV
import com.tencent.vasdolly.helper.ChannelReaderUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class JSInterfaceManagerTest {
    private lateinit var activity: MainActivity
    private lateinit var js: JSInterfaceManager.JSInterface

    @Before
    fun setUp() {
        // FileProvider caches its roots statically; each test has its own data dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        activity = Start.openPage()
        js = activity.agentWebManager!!.getJSInterface()!!
    }

    @After
    fun tearDown() = Start.settle()

    /** The node of the shown Compose dialog that shows [text]. */
    private fun dialogNode(text: String): SemanticsNode? {
        // Only the latest dialog is searched, and only while it is showing. Its Compose root is
        // the first RootForTest found depth-first under the decor view.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return null
        fun root(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        // Merged semantics let a button match by its label text.
        return root(dialog.window!!.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    }

    private fun startedIntent(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun clientDataRoundTripAndClearInfo() {
        js.saveClientData("token", "abc")
        assertEquals("abc", js.getClientData("token"))
        js.clearInfo("token")
        // A cleared key reads back as an empty string, not null.
        assertEquals("", js.getClientData("token"))
    }

    @Test
    fun inviteCodeIsRequestedOnlyOnce() {
        // The first call gives "0" and every later one gives "", and getInviteCode is empty as
        // well.
        assertEquals("0", js.preInviteCode())
        assertEquals("", js.preInviteCode())
        assertEquals("", js.getInviteCode())
    }

    @Test
    fun deviceIdIsAndroidIdElseAStableFallback() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        assertEquals("android-1", js.getDeviceId())
        // An empty ANDROID_ID falls back to a 32-digit lowercase hex ID. It is stored in default
        // MMKV and returned unchanged on the next call.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "")
        val fallback = js.getDeviceId()
        assertTrue(fallback, fallback.matches(Regex("[0-9a-f]{32}")))
        assertEquals(fallback, MMKV.defaultMMKV().getString("fallback_device_id", ""))
        assertEquals(fallback, js.getDeviceId())
    }

    @Test
    fun clipboardRoundTrip() {
        js.writeClipboard("copied text")
        assertEquals("copied text", js.getClipboardText())
    }

    @Test
    fun shareTextAndImageThroughFileProvider() {
        // An empty image sends plain text. The started intent is a chooser, which carries the SEND
        // intent in EXTRA_INTENT.
        js.share("Title", "", "hello")
        var send = startedIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT))

        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        // A base64 image is written to a file and shared as a content URI from the app's
        // FileProvider, with read permission granted.
        js.share("Title", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), null)
        send = startedIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", send.type)
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.ic.kgptf181.fileprovider", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun toGameWebviewStartsTheGameScreen() {
        // With no extra arguments the orientation is "auto", and the stored game button text stays
        // empty.
        js.toGameWebview("https://game.test/one")
        var intent = startedIntent()
        assertEquals(X5GameWebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("https://game.test/one", intent.getStringExtra("url"))
        assertEquals("auto", intent.getStringExtra("orientation"))
        assertEquals("", MMKV.defaultMMKV().getString("game_button_text", "") ?: "")

        // A platform code is passed through and kept in activity.formCode. The activity marks that
        // it is returning from the game, and "Home" is stored as the game button text.
        js.toGameWebview("https://game.test/two", "landscape", "PG")
        intent = startedIntent()
        assertEquals("landscape", intent.getStringExtra("orientation"))
        assertEquals("PG", intent.getStringExtra("platformCode"))
        assertEquals("PG", activity.formCode)
        assertTrue(activity.isReturningFromGameWebview)
        assertEquals("Home", MMKV.defaultMMKV().getString("game_button_text", ""))

        js.toGameWebview("https://game.test/three", "portrait")
        // Omitting the code after one was given sends an empty platformCode, not the previous one.
        assertEquals("", startedIntent().getStringExtra("platformCode"))
    }

    @Test
    fun alertCalledOnTheBridgeThreadShowsTheText() {
        // The bridge method runs on a background thread. The dialog shows only after the main
        // looper is idled.
        Thread { js.alert("Be careful") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Be careful", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun backControl() {
        js.enabledBack()
        assertTrue(activity.enabledGoBack)
        js.toLandscape()
        // toLandscape turns back off and toPortrait turns it on again.
        assertFalse(activity.enabledGoBack)
        js.toPortrait()
        assertTrue(activity.enabledGoBack)
    }

    @Test
    fun updateChecksSetTheStyleAndShowTheDialogOnlyForANewerVersion() {
        val same = """{"downloadUrl":"${Start.HOST}download/app.apk","versionCode":1,"forceUpdate":false}"""
        val newer = """{"downloadUrl":"${Start.HOST}download/app.apk","versionCode":2,"forceUpdate":true}"""
        js.checkUpdate(same, "blue")
        // These two calls set the styles but show no dialog, because the version code matches the
        // app's.
        js.checkIcUpdate(same, "theme_8")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DialogStyle.BLUE, activity.uiStyle)
        assertEquals("blue", MMKVUtils.getString("KC_STYLE"))
        assertEquals(UpdateDialogBackgroundStyle.BLACK, activity.uiIcStyle)
        assertNull(ShadowDialog.getLatestDialog())

        js.checkIcUpdate(newer, "white")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UpdateDialogBackgroundStyle.LIGHT_WHITE, activity.uiIcStyle)
        // A forced update's dialog has no "Later" node.
        assertNull("a forced update has no Later", dialogNode("Later"))
        js.checkUpdate(newer, "red")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DialogStyle.RED, activity.uiStyle)

        // confirm downloads the APK from the back end, then installs it
        dialogNode("Update")!!.config[SemanticsActions.OnClick].action!!.invoke()
        Start.waitFor("the install") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
        Start.waitFor("Install") { dialogNode("Install") != null }
    }

    /** An APK-like zip with an APK signing block holding [pairs] before its central directory. */
    private fun apk(pairs: Map<Int, String>, comment: String = ""): File {
        // One entry, plus the optional comment, which is written at the very end of the zip.
        val zipBytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.write(ByteArray(16)); zip.closeEntry()
                zip.setComment(comment)
            }
        }.toByteArray()
        val zip = ByteBuffer.wrap(zipBytes).order(ByteOrder.LITTLE_ENDIAN)
        // The end-of-central-directory record is 22 bytes plus the comment, so it starts that far
        // from the end.
        val eocd = zipBytes.size - 22 - comment.toByteArray().size
        // The central directory's offset is the little-endian int at byte 16 of that record.
        val cdOffset = zip.getInt(eocd + 16)
        val body = ByteArrayOutputStream()
        for ((id, value) in pairs) {
            val v = value.toByteArray()
            // Each pair is an 8-byte length that counts the 4-byte ID plus the value, then the ID,
            // then the value. A 3-byte value takes 15 bytes.
            body.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(v.size + 4L).putInt(id).array())
            body.write(v)
        }
        // The size covers the pairs, the trailing 8-byte size and the 16-byte magic, but not the
        // leading size. With one 15-byte pair it is 39, and the block is 47 bytes.
        val size = body.size() + 8L + 16
        val block = ByteBuffer.allocate((size + 8).toInt()).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(size).put(body.toByteArray()).putLong(size).put("APK Sig Block 42".toByteArray()).array()
        // The block is inserted just before the central directory, so the recorded offset moves
        // forward by the block's length.
        zip.putInt(eocd + 16, cdOffset + block.size)
        val file = File.createTempFile("channel", ".apk")
        file.outputStream().use {
            // Writes the entries, then the block, then the central directory and end record, in
            // file order.
            it.write(zipBytes, 0, cdOffset); it.write(block); it.write(zipBytes, cdOffset, zipBytes.size - cdOffset)
        }
        return file
    }

    /**
     * Points the source directory at the built file, so the bridge reads that file as the
     * installed APK.
     */
    private fun contextWithApk(file: File) = object : ContextWrapper(activity) {
        override fun getApplicationInfo() = ApplicationInfo().apply { sourceDir = file.path }
    }

    @Test
    fun vasdollyJsonIsReadFromTheSigningBlockElseTheZipComment() {
        // The channel reader caches statically, so each case clears the cache first.
        ChannelReaderUtil.mChannelCache = null
        val json = js.getVasdollyJson(contextWithApk(apk(mapOf(0x7109871a to "sig", -2012129793 to """{"channel":"c1"}"""))))
        assertEquals("c1", json!!.getString("channel"))
        // cached once read
        assertEquals("c1", js.getVasdollyJson(contextWithApk(apk(emptyMap())))!!.getString("channel"))

        ChannelReaderUtil.mChannelCache = null
        // Without the channel pair in the block, the JSON is taken from the zip comment.
        val fromComment = js.getVasdollyJson(contextWithApk(apk(mapOf(0x7109871a to "sig"), """{"channel":"c2"}""")))
        assertEquals("c2", fromComment!!.getString("channel"))

        ChannelReaderUtil.mChannelCache = null
        // A value that is not JSON gives null.
        assertNull(js.getVasdollyJson(contextWithApk(apk(mapOf(-2012129793 to "plain-channel")))))
    }

    @Test
    fun googleLoginSuccessSendsTheIdTokenToThePage() {
        assertTrue(js.startGoogleLogin("client-1.apps.googleusercontent.com"))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TraditionalGoogleSignInManager.RC_SIGN_IN, request.requestCode)

        // zaa builds a signed-in account holding ID token "token-1".
        val account = GoogleSignInAccount.zaa(
            "id-1", "token-1", "a@b.test", "A B", "A", "B", null, 0L, "obf", emptySet<com.google.android.gms.common.api.Scope>()
        )
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        val webView = activity.agentWebManager!!.getWebView()!!
        // The result is passed to the page as a call to onLoginByAndroid with the ID token, and
        // the account is saved as JSON in MMKV.
        assertEquals("javascript:window.androidBridge.onLoginByAndroid('token-1')", shadowOf(webView).lastEvaluatedJavascript)
        assertTrue(MMKVUtils.getString(GoogleAccountManager.KEY_ACCOUNT).contains("\"idToken\":\"token-1\""))
    }
}
