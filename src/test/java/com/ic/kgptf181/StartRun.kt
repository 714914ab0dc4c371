/*
 * Drives a full app start under Robolectric, using native graphics so that the decor view draws
 * into a real bitmap. The back end starts first, and MainActivity is launched and polled until its
 * host check ends. The check state, the verified host and the loaded URL are then printed, and the
 * screen is saved as a PNG.
 */
package com.ic.kgptf181

import android.graphics.Bitmap
import android.graphics.Canvas
import backend.BackendServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): `mvn -B -q test -Dtest=StartRun` launches MainActivity with the
 * stand-in back end running, prints what the app shows and writes target/start-screenshot.png.
 * Not a test (no *Test name): surefire runs it only when asked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @Test
    fun start() {
        BackendServer.start()
        try {
            val activity = Start.launch()
            // Either outcome ends the host check: a web view manager was built, or the re-init
            // dialog flag was raised.
            Start.waitFor("the host check") { activity.agentWebManager != null || activity.showReInitDialog }
            println("check state: ${activity.checkState} (${activity.checkProgress})")
            // takeIf turns the host into null unless HostURLManager.isVerify is true, so an
            // unverified host prints as null.
            println("verified host: ${HostURLManager.getCurrentHost(activity).takeIf { HostURLManager.isVerify }}")
            println("loaded URL: ${activity.agentWebManager?.getWebView()?.let { shadowOf(it).lastLoadedUrl }}")
            val view = activity.window.decorView
            // The bitmap uses the decor view's laid-out size, and createBitmap throws if that
            // width or height is zero.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start-screenshot.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        } finally {
            // The stop is in finally so that a timed-out wait or a failed draw still shuts the
            // back end down.
            BackendServer.stop()
        }
    }
}
