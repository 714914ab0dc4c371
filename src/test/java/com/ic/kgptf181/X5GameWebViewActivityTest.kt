/*
 * Exercises the game screen under Robolectric. The open helper preloads the URL into the shared
 * WebView pool and opens X5GameWebViewActivity with url, orientation and platform code extras.
 * Each test then drives the activity through the system WebView's shadow, raw touch events,
 * Compose semantics actions and the back key. The pool is a singleton, so every instance destroys
 * and re-initialises it and tearDown destroys it again. App.fromK is a global flag that one test
 * sets and tearDown clears. The view helpers walk a fixed layout, so a layout change breaks them
 * before any assertion runs.
 */
package com.ic.kgptf181

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ic.kgptf181.ui.BottomWebDialog
import com.ic.kgptf181.ui.FloatingDrawer
import com.ic.kgptf181.web.WebViewPool
import com.ic.kgptf181.web.X5WebViewClient
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class X5GameWebViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The pool is a process-wide singleton that keeps views from earlier tests, so it is destroyed
     * before being initialised again for this test's application.
     */
    private val pool = WebViewPool.getInstance().apply { destroy(); initialize(app) }
    private val gameUrl = "https://game.test/play"

    @After
    fun tearDown() {
        // Cleared here so that the drawer test's setting does not reach the next test.
        App.fromK = false
        pool.destroy()
    }

    /** Opens the game screen the way JSInterfaceManager.toGameWebview does. */
    private fun open(): ActivityController<X5GameWebViewActivity> {
        // Preloads first, so the activity takes the preloaded view from the pool rather than
        // creating a new one, matching the pool counts asserted below.
        pool.preloadUrl(gameUrl)
        val intent = Intent(app, X5GameWebViewActivity::class.java)
            .putExtra("url", gameUrl).putExtra("orientation", "landscape").putExtra("platformCode", "P7")
        return Robolectric.buildActivity(X5GameWebViewActivity::class.java, intent).setup()
    }

    private fun root(a: X5GameWebViewActivity) =
        a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    private fun gameView(a: X5GameWebViewActivity) =
        ((root(a).getChildAt(0) as LinearLayout).getChildAt(1) as FrameLayout).getChildAt(0) as WebView
    /**
     * Under Robolectric the X5 WebView's inner view is a system WebView, so its shadow records
     * loaded URLs, clients and goBack calls.
     */
    private fun system(v: View) = shadowOf(v as android.webkit.WebView)
    /**
     * Returns every descendant in depth-first preorder, each view listed before its own children.
     */
    private fun ViewGroup.all(): List<View> =
        (0 until childCount).map { getChildAt(it) }.flatMap { listOf(it) + ((it as? ViewGroup)?.all() ?: emptyList()) }
    private inline fun <reified T> ViewGroup.find(): List<T> = all().filterIsInstance<T>()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun back(a: X5GameWebViewActivity) = a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    /**
     * Idles the main looper before the search so that Compose has built its semantics tree. It
     * then finds the first node that both shows the label and has a click action, runs that
     * action, and idles again so the click's effects land. A missing node fails with a
     * NullPointerException from !!.
     */
    private fun clickText(view: ComposeView, label: String) {
        idle()
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true &&
                n.config.getOrNull(SemanticsActions.OnClick) != null) n
            else n.children.firstNotNullOfOrNull { find(it) }
        find((view.getChildAt(0) as RootForTest).semanticsOwner.rootSemanticsNode)!!
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /**
     * Builds an event with down time 0 and no meta state, and dispatches it straight to the view,
     * bypassing the window.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun showsThePreloadedViewAndHidesLoadingWhenThePageFinishesThenReleasesIt() {
        val controller = open()
        val a = controller.get()
        val webView = gameView(a)
        // The exact text of getPoolStatus. The activity holds one view while one other stays free.
        assertEquals("WebViewPool状态 - 可用: 1, 使用中: 1, 预加载: 0", pool.getPoolStatus())
        assertEquals(gameUrl, system(webView.view).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertTrue(a.isLoadingShowing())

        // Calls the page-finished callback directly, because no page really loads under
        // Robolectric. Doing so must hide the loading cover without finishing the screen.
        system(webView.view).webViewClient.onPageFinished(webView.view as android.webkit.WebView, gameUrl)
        assertFalse(a.isLoadingShowing())
        assertFalse(a.isFinishing)

        // Reopened with another game: it loads in the requested orientation.
        controller.newIntent(Intent().putExtra("url", "https://game.test/other").putExtra("orientation", "portrait"))
        assertEquals("https://game.test/other", system(webView.view).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)

        controller.pause().stop().destroy()
        // On destroy the held view goes back to the pool, so the free count rises from 1 to 2 and
        // none is in use.
        assertEquals("WebViewPool状态 - 可用: 2, 使用中: 0, 预加载: 0", pool.getPoolStatus())
        // A released view is blanked with about:blank before it is reused.
        assertEquals("about:blank", system(webView.view).lastLoadedUrl)
    }

    @Test
    fun lobbyButtonDragsAndItsClickGoesWebBackOrFinishes() {
        val a = open().get()
        val lobby = root(a).getChildAt(1)
        val x = lobby.x
        touch(lobby, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(lobby, MotionEvent.ACTION_MOVE, 40f, 60f)
        touch(lobby, MotionEvent.ACTION_UP, 40f, 60f)
        // The button follows the finger: a move of 40 in x shifts it by 40. Since this gesture was
        // a drag, its ACTION_UP is not taken as a click, and the screen stays open.
        assertEquals(40f, lobby.x - x)
        assertFalse(a.isFinishing)

        system(gameView(a).view).setCanGoBack(true)
        touch(lobby, MotionEvent.ACTION_DOWN, 0f, 0f)
        // A tap with no movement counts as a click. With history available it calls goBack once;
        // with none, the next tap finishes the activity.
        touch(lobby, MotionEvent.ACTION_UP, 0f, 0f)
        assertEquals(1, system(gameView(a).view).goBackInvocations)
        system(gameView(a).view).setCanGoBack(false)
        touch(lobby, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(lobby, MotionEvent.ACTION_UP, 0f, 0f)
        assertTrue(a.isFinishing)
    }

    @Test
    fun kDrawerWalletFlowOpensTheWalletAndBackClosesDialogsFirst() {
        // The drawer is built only when this flag is set, so it must be set before open().
        App.fromK = true
        val a = open().get()
        val drawer = root(a).find<FloatingDrawer>().single()
        // The drawer's buttons are found by their visible text, so renaming a label breaks the
        // lookup.
        val buttons = drawer.find<TextView>().associateBy { it.text.toString() }
        buttons.getValue("Menu").performClick()
        buttons.getValue("Wallet").performClick()
        // Wallet first shows a Compose prompt. Choosing "Continue game" removes the prompt and
        // opens the wallet dialog.
        clickText(root(a).find<ComposeView>().single(), "Continue game")

        assertTrue(root(a).find<ComposeView>().isEmpty())
        val dialog = root(a).find<BottomWebDialog>().single()
        // The wallet URL is the current host's recharge route, with the platform code from the
        // opening intent (P7) appended.
        assertEquals("https://localhost/#/wallet/recharge?isIframe=true&platformCode=P7",
            system(dialog.find<android.webkit.WebView>().single()).lastLoadedUrl)
        // The wallet dialog forces portrait. Closing it below restores the game's landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)

        // Home shows a Compose view again, under the open wallet dialog.
        buttons.getValue("Home").performClick()
        idle()
        // Back closes one layer per press, top first: the wallet dialog, then the Compose view,
        // and only then the web view's history. Each press returns true as handled.
        assertTrue(back(a))
        assertTrue(root(a).find<BottomWebDialog>().isEmpty())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertEquals(1, root(a).find<ComposeView>().size)
        assertTrue(back(a))
        assertTrue(root(a).find<ComposeView>().isEmpty())
        system(gameView(a).view).setCanGoBack(true)
        assertTrue(back(a))
        assertEquals(1, system(gameView(a).view).goBackInvocations)
    }

    @Test
    fun thePagesFileChooserAndCameraRequestAreAnsweredFromTheActivitysResults() {
        val a = open().get()
        val view = gameView(a).view as android.webkit.WebView
        val chrome = system(view).webChromeClient
        var chosen: List<Uri>? = null
        // Answers the chooser with a fake file-chooser params object; the activity starts the
        // chooser intent with request code 1.
        chrome.onShowFileChooser(view, { chosen = it?.toList() }, object : android.webkit.WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        val chooser = shadowOf(a).nextStartedActivityForResult
        assertEquals(1, chooser.requestCode)
        // The activity result is handed back to the page's callback, giving the chosen URI as a
        // one-item list.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://photos/1")))
        assertEquals(listOf(Uri.parse("content://photos/1")), chosen)

        var granted: List<String>? = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(gameUrl)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>?) { granted = resources?.toList() }
            override fun deny() {}
        })
        // A camera request from the page asks Android for the permission with request code 1002.
        // When the grant arrives, the original resources are granted after the main looper runs.
        assertEquals(1002, shadowOf(a).lastRequestedPermission.requestCode)
        a.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }

    /**
     * A main-frame GET request with a user gesture, used to call shouldOverrideUrlLoading with
     * only the URL varying.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun clientClosesTheGameOnAReturnToTheCurrentHostOrAboutBlank() {
        val host = "https://localhost/"
        val controller = open()
        val first = controller.get()
        val client = gameView(first).webViewClient as X5WebViewClient
        // Finishing on the bare host page itself does not close the game; only a later route on
        // that host does.
        client.onPageFinished(gameView(first), host)
        assertFalse(first.isFinishing)
        // An outside URL is left to the web view (false) and does not finish the screen.
        assertFalse(client.shouldOverrideUrlLoading(gameView(first), request("https://pay.test/")))
        client.onPageFinished(gameView(first), "$host#/home")
        assertTrue(first.isFinishing)
        // Destroying returns the first view to the pool, so the next open takes it again with the
        // same client.
        controller.destroy() // gives its view back to the pool

        val second = open()
        val secondView = gameView(second.get())
        // A navigation to a host route is intercepted (true) and closes the screen even before any
        // page finishes.
        assertTrue((secondView.webViewClient as X5WebViewClient).shouldOverrideUrlLoading(secondView, request("${host}#/home")))
        assertTrue(second.get().isFinishing)
        second.destroy()

        val third = open().get()
        // about:blank closes the game as well.
        gameView(third).webViewClient.onPageFinished(gameView(third), "about:blank")
        assertTrue(third.isFinishing)
    }
}
