/*
 * Tests GameWebviewActivity and SecureWebViewClient under Robolectric. The activity opens its url
 * extra in its only web view, with the AndroidJS bridge and the requested orientation, and applies
 * a new intent the same way. Its web view client sends tm-action links out and accepts certificate
 * errors only for the current host while the activity lives. Its chrome client grants permissions
 * only to that host, and the bridge's checkUpdate shows an update dialog, downloads the file and
 * starts its install. Each test starts from cleared host state and ends by draining the main
 * looper and stopping the back end.
 */
package com.ic.kgptf181

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import backend.BackendServer
import com.ic.kgptf181.web.SecureWebViewClient
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GameWebviewActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Start.resetHosts()
        // FileProvider caches its roots statically; each test has its own data dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun tearDown() = Start.settle()

    private fun open() = Robolectric.buildActivity(
        GameWebviewActivity::class.java,
        Intent(app, GameWebviewActivity::class.java).putExtra("url", Start.HOST).putExtra("orientation", "landscape")
    ).setup()

    /**
     * Flattens a view tree depth first, each view before its descendants, so a web view or Compose
     * root can be found anywhere under a window.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * single() fails the test unless the activity shows exactly one web view.
     */
    private fun webView(a: GameWebviewActivity) = views(a.window.decorView).filterIsInstance<WebView>().single()

    /** Reports an SSL error at [url] to [client] and tells whether it proceeded. */
    private fun proceeds(client: android.webkit.WebViewClient, url: String): Boolean {
        // Stays null unless the client calls proceed or cancel, so the !! below fails for a client
        // that answers neither.
        var proceeded: Boolean? = null
        val handler = object : SslErrorHandler() {
            override fun proceed() { proceeded = true }
            override fun cancel() { proceeded = false }
        }
        // Every call uses the same certificate, so any difference in the outcome comes from the
        // URL alone.
        val cert = SslCertificate("localhost", "test CA", "20250101000000Z", "20300101000000Z")
        client.onReceivedSslError(null, handler, SslError(SslError.SSL_UNTRUSTED, cert, url))
        return proceeded!!
    }

    @Test
    fun startedWithAUrlLoadsItWithItsBridgeInTheRequestedOrientationAndANewIntentsUrlToo() {
        val controller = open()
        val activity = controller.get()
        val web = webView(activity)
        assertEquals(Start.HOST, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidJS") is GameWebviewActivity.JSInterface)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertFalse(web.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)

        // newIntent goes to the running activity; both the new url, fragment included, and the new
        // orientation are applied to the same web view.
        controller.newIntent(Intent().putExtra("url", Start.HOST + "#/game").putExtra("orientation", "portrait"))
        assertEquals(Start.HOST + "#/game", shadowOf(web).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun screenClientOpensTmActionLinksOutsideAndTrustsTheCurrentHostsCertificateUntilDestroyed() {
        val controller = open()
        val activity = controller.get()
        val web = webView(activity)
        val client = shadowOf(web).webViewClient
        // The link is consumed (true), and an activity is started with the URL that follows the
        // openUrl:: part.
        assertTrue(client.shouldOverrideUrlLoading(web, Start.request("tm-action::openUrl::https://other.test/x")))
        assertEquals("https://other.test/x", shadowOf(activity).nextStartedActivity.dataString)
        // Reading the next started activity removes it, so null here shows the link started only
        // one.
        assertNull(shadowOf(activity).nextStartedActivity)

        // localhost on another port still counts as the current host, so the error is proceeded
        // past.
        assertTrue(proceeds(client, "https://localhost:18443/a"))
        assertFalse(proceeds(client, "https://other.test/"))
        controller.pause().stop().destroy()
        // After destroy, the same URL is cancelled, so this trust ends with the activity.
        assertFalse(proceeds(client, "https://localhost:18443/a"))
    }

    @Test
    fun permissionsAreGrantedOnlyToTheCurrentHostsOrigin() {
        val chrome = shadowOf(webView(open().get())).webChromeClient!!
        // The current host's page asks for the camera and gets exactly that resource granted.
        val host = Start.Permission(Start.HOST).also { chrome.onPermissionRequest(it) }
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), host.granted)
        val other = Start.Permission("https://example.com/").also { chrome.onPermissionRequest(it) }
        assertTrue(other.denied && other.granted == null)
    }

    @Test
    fun secureClientKeepsAllowedHostsInTheViewAndSendsOtherLinksOut() {
        val client = SecureWebViewClient(app, setOf("localhost"))
        val web = WebView(app)
        // Host matching ignores case: LOCALHOST stays in the view (false) and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, Start.request("https://LOCALHOST:18443/page")))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, Start.request("https://other.test/page")))
        assertEquals("https://other.test/page", shadowOf(app).nextStartedActivity.dataString)
        // An intent: URL is consumed but not launched, so no activity starts for it.
        assertTrue(client.shouldOverrideUrlLoading(web, Start.request("intent://scan#Intent;end")))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun checkUpdateShowsTheDialogOnlyForANewerVersionAndUpdateDownloadsAndInstalls() {
        BackendServer.start()
        val activity = open().get()
        val js = shadowOf(webView(activity)).getJavascriptInterface("AndroidJS") as GameWebviewActivity.JSInterface
        // Builds the JSON checkUpdate takes, varying only versionCode; the download URL points at
        // the test back end.
        fun check(version: Int) = js.checkUpdate("""{"downloadUrl":"${Start.HOST}download/app.apk","versionCode":$version,"forceUpdate":false}""")
        // Finds, in the latest dialog, the Compose node whose text equals label by walking the
        // dialog's views down to its Compose root.
        fun button(label: String) = ShadowDialog.getLatestDialog()?.let { views(it.window!!.decorView) }.orEmpty()
            .filterIsInstance<RootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
            .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }

        check(1)
        // Idling the main looper gives the check a chance to show a dialog; none appears for
        // version 1, while version 2 below gets one.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())

        check(2)
        Start.waitFor("the dialog") { button("Update") != null }
        // Clicking Update starts the download, after which the dialog offers Install.
        button("Update")!!.config[SemanticsActions.OnClick].action!!.invoke()
        Start.waitFor("the download") { button("Install") != null }
        // The saved update.apk must equal, byte for byte, target/resources.ap_, the file the
        // download fetched.
        assertArrayEquals(File("target/resources.ap_").readBytes(), File(activity.filesDir, "update.apk").readBytes())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent reaches the file through the app's FileProvider authority and carries
        // the package archive MIME type.
        assertEquals("content://com.ic.kgptf181.fileprovider/files/update.apk", install.dataString)
    }
}
