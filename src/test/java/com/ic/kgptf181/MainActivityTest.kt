/*
 * Holds Start, the helpers the start-up tests share, and MainActivityTest, which covers
 * MainActivity's start. MainActivity verifies the host and opens its page, or, with the back end
 * down, shows a re-init dialog. That dialog's Reload opens the page once the server is up, and
 * back dismisses it. Start resets HostURLManager's static fields by reflection, polls conditions
 * while advancing the main looper, and builds fake web and permission requests. Tests call
 * resetHosts first and settle last, so no host or queued work leaks into the next test.
 */
package com.ic.kgptf181

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Helpers shared by the start tests: a clean host state, waiting on the main looper, Compose nodes. */
object Start {
    const val HOST = "https://localhost/"

    fun resetHosts() {
        // Sets the four static fields by reflection, isVerify to false and the rest to null, so
        // each test starts as if HostURLManager had never run.
        for (name in listOf("currentHost", "currentWaitTime", "hosts", "isVerify")) {
            HostURLManager::class.java.getDeclaredField(name).apply { isAccessible = true }
                .set(null, if (name == "isVerify") false else null)
        }
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // A 30 second wall-clock deadline; check throws IllegalStateException naming what was
        // awaited.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Sleeping lets background threads such as network calls progress, and idling the main
            // looper for 20 ms runs the work they post back, so the condition can change.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Runs what the test left queued (Compose's dispatcher stays stuck if its queued work is dropped). */
    fun settle() {
        // 200 ms of main-looper time runs queued and delayed work before the back end is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        BackendServer.stop()
    }

    /** A main-frame GET request for [url], as the web view hands it to its client. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A page's camera request from [origin], as the web view hands it to its chrome client. */
    class Permission(private val origin: String) : PermissionRequest() {
        /**
         * Record the client's choice, so a test can tell grant from deny; granted stays null
         * unless grant is called.
         */
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>?) { granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Starts the back end and MainActivity, and waits until the verified host's page is opened. */
    fun openPage(): MainActivity {
        resetHosts()
        BackendServer.start()
        // The page counts as opened once agentWebManager is set.
        return launch().also { activity -> waitFor("the page") { activity.agentWebManager != null } }
    }

    /** The Compose nodes of the activity's Compose layer that show [text]. */
    fun nodes(activity: MainActivity, text: String): List<SemanticsNode> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Looks for a Compose root as the first child of each ViewGroup under the content view;
        // single() fails unless there is exactly one.
        val root = (0 until content.childCount).map { content.getChildAt(it) }
            .filterIsInstance<ViewGroup>().map { it.getChildAt(0) }.filterIsInstance<RootForTest>().single()
        // Merged semantics make a text inside a button part of the clickable node, whose OnClick
        // the tests invoke.
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).filter { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = Start.resetHosts()

    @After
    fun tearDown() = Start.settle()

    @Test
    fun startVerifiesTheHostAndLoadsItsPage() {
        BackendServer.start()
        val activity = Start.launch()
        Start.waitFor("the page") { activity.agentWebManager != null }
        assertEquals("check url", activity.checkState)
        assertEquals(Start.HOST, HostURLManager.getCurrentHost(activity))
        val webView = activity.agentWebManager!!.getWebView()!!
        assertEquals(Start.HOST, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.isShown)
        // A successful start leaves the re-init dialog hidden.
        assertFalse(activity.showReInitDialog)
    }

    @Test
    fun withTheServerDownReInitDialogShowsAndItsReloadOpensThePageOnceTheServerIsUp() {
        // The back end is not started here, so verification fails and the dialog appears instead
        // of a page.
        val activity = Start.launch()
        Start.waitFor("the dialog") { activity.showReInitDialog }
        assertNull(activity.agentWebManager)
        Start.waitFor("the reload button") { Start.nodes(activity, "Reload").isNotEmpty() }

        // The server starts only after the dialog is up, so Reload must run verification again to
        // open the page.
        BackendServer.start()
        Start.nodes(activity, "Reload").single().config[SemanticsActions.OnClick].action!!.invoke()
        Start.waitFor("the page") { activity.agentWebManager != null }
        assertFalse(activity.showReInitDialog)
        assertEquals(Start.HOST, shadowOf(activity.agentWebManager!!.getWebView()!!).lastLoadedUrl)
    }

    @Test
    fun backDismissesReInitDialog() {
        val activity = Start.launch()
        Start.waitFor("the dialog") { Start.nodes(activity, "Reload").isNotEmpty() }
        // Back goes through the dispatcher, as a system back press would.
        activity.onBackPressedDispatcher.onBackPressed()
        Start.waitFor("the dismissal") { Start.nodes(activity, "Reload").isEmpty() }
        assertFalse(activity.showReInitDialog)
    }
}
