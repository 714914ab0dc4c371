/*
 * Tests WebViewPool under Robolectric by reading getPoolStatus and the shadows of the system web
 * views inside each pooled view. The field initializer and tearDown both call destroy, so each
 * test starts from an empty pool whatever an earlier test left. The tests follow views as
 * initialize, preloadUrl, acquireWebView, getPreloadedWebView, releaseWebView and destroy move
 * them between idle, preloaded and in use.
 */
package com.ic.kgptf181.web

import android.app.ActivityManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewPoolTest {
    private val context = RuntimeEnvironment.getApplication()
    private val pool = WebViewPool.getInstance().apply { destroy() }

    @After
    fun tearDown() = pool.destroy()

    /**
     * Builds the exact text getPoolStatus returns, so a wrong count fails the assertion; status(1,
     * 0, 0) means one idle view, none in use and none preloaded.
     */
    private fun status(idle: Int, inUse: Int, preloaded: Int) =
        "WebViewPool状态 - 可用: $idle, 使用中: $inUse, 预加载: $preloaded"

    /**
     * Gives the shadow of the system WebView inside the wrapper, which reports the last loaded URL
     * and whether destroy was called.
     */
    private fun systemView(webView: com.tencent.smtt.sdk.WebView) = shadowOf(webView.view as android.webkit.WebView)

    @Test
    fun initializesOnceAndOnlyInTheMainProcess() {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val main = am.runningAppProcesses.toList()
        // Makes a ":remote" process with this pid the only one running, so initialize leaves the
        // pool empty and acquireWebView fails.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(
            context.packageName + ":remote", android.os.Process.myPid(), null)))
        pool.initialize(context)
        assertEquals(status(0, 0, 0), pool.getPoolStatus())
        assertTrue(runCatching { pool.acquireWebView() }.isFailure)

        // Restores the saved process list, so the next initialize runs as the main process.
        shadowOf(am).setProcesses(main)
        pool.initialize(context, 1)
        // Ignored: the status still shows the single idle view from the first call, not 3.
        pool.initialize(context, 3)
        assertEquals(status(1, 0, 0), pool.getPoolStatus())
    }

    @Test
    fun preloadTakesAnIdleViewAndHandsItOverForItsUrl() {
        pool.initialize(context, 1)
        pool.preloadUrl("https://game.test/a")
        pool.preloadUrl("https://game.test/b") // no idle view left: nothing happens
        assertEquals(status(0, 0, 1), pool.getPoolStatus())
        assertNull(pool.getPreloadedWebView("https://game.test/b"))

        val webView = pool.getPreloadedWebView("https://game.test/a")!!
        assertEquals("https://game.test/a", systemView(webView).lastLoadedUrl)
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // Taking the view moves it from preloaded to in use and drops the URL's entry, so asking
        // again gives null.
        assertEquals(status(0, 1, 0), pool.getPoolStatus())
        assertNull(pool.getPreloadedWebView("https://game.test/a"))
    }

    @Test
    fun releaseKeepsAtMostPoolSizeIdleAndDestroysTheRest() {
        pool.initialize(context, 1)
        val first = pool.acquireWebView()
        val second = pool.acquireWebView() // created beyond the pool
        assertEquals(status(0, 2, 0), pool.getPoolStatus())

        // With a pool size of 1, the first release returns idle and is reset to about:blank, and
        // the second finds the pool full and is destroyed.
        pool.releaseWebView(first)
        pool.releaseWebView(second)
        pool.releaseWebView(second) // a second release is ignored
        assertEquals(status(1, 0, 0), pool.getPoolStatus())
        assertEquals("about:blank", systemView(first).lastLoadedUrl)
        assertTrue(!systemView(first).wasDestroyCalled() && systemView(second).wasDestroyCalled())
        // The idle view is reused, so acquire returns the same object.
        assertSame(first, pool.acquireWebView())
    }

    @Test
    fun destroyDestroysEveryViewAndNeedsANewInitialize() {
        pool.initialize(context, 2)
        val inUse = pool.acquireWebView()
        // Of the two views, one is now in use and one is preloaded, so destroy must reach both.
        pool.preloadUrl("https://game.test/a")
        pool.destroy()
        assertTrue(systemView(inUse).wasDestroyCalled())
        assertEquals(status(0, 0, 0), pool.getPoolStatus())
        assertTrue(runCatching { pool.acquireWebView() }.isFailure)
    }
}
