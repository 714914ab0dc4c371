/*
 * Tests the main page's WebView set up by AgentWebManager, once Start.openPage has loaded the
 * host. It calls the client and chrome client directly through the WebView's shadow and checks the
 * started activities, view state and settings. Start.settle runs after each test.
 */
package com.ic.kgptf181.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import com.ic.kgptf181.MainActivity
import com.ic.kgptf181.R
import com.ic.kgptf181.Start
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentWebManagerTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        activity = Start.openPage()
        webView = activity.agentWebManager!!.getWebView()!!
    }

    @After
    fun tearDown() = Start.settle()

    /**
     * Pops the next started activity, so each call sees a new one and returns null once none is
     * left.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun urlOverridesAndDownloads() {
        val client = shadowOf(webView).webViewClient
        // Host routes stay in the web view: not overridden, no activity started.
        assertFalse(client.shouldOverrideUrlLoading(webView, Start.request(Start.HOST + "#/home")))
        assertNull(started())

        // The tm-action openUrl form opens the URL that follows it in an outside app. The close
        // form is consumed and starts nothing.
        client.shouldOverrideUrlLoading(webView, Start.request("tm-action::openUrl::https://example.com/help"))
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://example.com/help", it.dataString) }
        assertTrue(client.shouldOverrideUrlLoading(webView, Start.request("tm-action::close")))
        assertNull(started())

        // Non-web schemes are handed to an ACTION_VIEW intent, while about:blank is swallowed with
        // no intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, Start.request("upi://pay?pa=shop")))
        assertEquals("upi://pay?pa=shop", started().dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, Start.request("about:blank")))
        assertNull(started())

        // A download is passed to an outside viewer with the download URL as its data.
        shadowOf(webView).downloadListener.onDownloadStart(Start.HOST + "app.apk", "", "", "application/octet-stream", 1)
        assertEquals(Start.HOST + "app.apk", started().dataString)
    }

    @Test
    fun pageFinishedSetsUserAgentAndStateAndRunsTheMessagesScript() {
        val client = shadowOf(webView).webViewClient
        // Finishing the host page sets the check state and progress, and adds " Apk/1.0" to the
        // user agent. No script runs on it.
        client.onPageFinished(webView, Start.HOST)
        assertEquals("load page", activity.checkState)
        assertEquals(1f, activity.checkProgress)
        assertTrue(webView.settings.userAgentString.endsWith(" Apk/1.0"))
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        client.onPageFinished(webView, Start.HOST + "#/home/Messages")
        // Only the Messages route runs the injected scrolling script.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("fixScrolling"))
    }

    @Test
    fun mainFrameErrorShowsTheErrorViewWhoseReloadLoadsTheHostAgain() {
        // A main-frame error with a null error object still shows the error container.
        shadowOf(webView).webViewClient.onReceivedError(webView, Start.request(Start.HOST), null)
        val container = activity.findViewById<View>(
            activity.resources.getIdentifier("mainframe_error_container_id", "id", activity.packageName)
        )!!
        assertEquals(View.VISIBLE, container.visibility)
        // errorBrowserUrl is empty: no contact button.
        assertEquals(View.GONE, container.findViewById<View>(R.id.tg)!!.visibility)

        // Clears the last loaded URL, so the assertion below can only pass through the reload.
        webView.loadUrl("about:blank")
        container.findViewById<View>(R.id.reload)!!.performClick()
        assertEquals(Start.HOST, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun permissionsAreGrantedOnlyToTheHostOrigin() {
        val chrome = shadowOf(webView).webChromeClient!!
        val host = Start.Permission(Start.HOST).also { chrome.onPermissionRequest(it) }
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), host.granted)
        // A different port, the http scheme or a different host all count as foreign origins: each
        // is denied and gets no grant.
        for (other in listOf("https://localhost:18444/", "http://localhost:18443/", "https://example.com/")) {
            val request = Start.Permission(other).also { chrome.onPermissionRequest(it) }
            assertTrue(other, request.denied && request.granted == null)
        }
    }

    @Test
    fun fileOriginScriptsAndInsecureContentAreKeptOut() {
        assertFalse(webView.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    }

    @Test
    fun fileChooserResultReachesThePageAndBackKeyGoesBackOnlyWhenEnabled() {
        var chosen: Array<Uri>? = null
        // Null chooser params are accepted; the chooser is started with request code 1001.
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback { chosen = it }, null)
        val forResult = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1001, forResult.requestCode)
        val file = Uri.parse("content://files/1")
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), chosen)

        shadowOf(webView).setCanGoBack(true)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        activity.enabledGoBack = false
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        // With back disabled the key does not reach the web view, even though it has history.
        assertEquals(0, shadowOf(webView).goBackInvocations)
        activity.enabledGoBack = true
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }
}
