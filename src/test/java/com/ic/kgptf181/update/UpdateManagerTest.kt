package com.ic.kgptf181.update

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import backend.BackendServer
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // FileProvider caches its roots statically; each test has its own data dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        BackendServer.start()
    }

    @After
    fun tearDown() = BackendServer.stop()

    /**
     * Starts the download and polls every 20 ms, idling the main looper so that a callback posted
     * there is delivered. It returns null if no result arrives within 10 s.
     */
    private fun download(manager: UpdateManager, url: String): Boolean? {
        var result: Boolean? = null
        manager.downloadAndInstallApk(url) { result = it }
        val end = System.currentTimeMillis() + 10000
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result
    }

    @Test
    fun onlyANewerVersionCodeIsAnUpdate() {
        val manager = UpdateManager(app)
        // Only a strictly greater version code counts as an update: 5 against 4 is true, 4 against
        // 4 is false, and the force flag cannot make 3 newer than 4.
        assertTrue(manager.checkUpdate(UpdateInfo("u", 5, false), 4))
        assertFalse(manager.checkUpdate(UpdateInfo("u", 4, false), 4))
        assertFalse(manager.checkUpdate(UpdateInfo("u", 3, true), 4))
    }

    @Test
    fun downloadThenInstallThroughTheFileProvider() {
        val manager = UpdateManager(app)
        // With nothing downloaded yet, installDownloadedApk returns false.
        assertFalse(manager.installDownloadedApk())
        // A missing file reports false and starts no install.
        assertEquals(false, download(manager, "https://localhost/download/missing.apk"))
        assertNull(shadowOf(app).nextStartedActivity)

        assertEquals(true, download(manager, "https://localhost/download/app.apk"))
        // The bytes saved as update.apk must equal the file the back end serves for app.apk.
        assertArrayEquals(File("target/resources.ap_").readBytes(), File(app.filesDir, "update.apk").readBytes())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install URI goes through the app's FileProvider authority under the files root, and
        // the intent grants read permission on it.
        assertEquals("content://com.ic.kgptf181.fileprovider/files/update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A new manager finds the file already downloaded and starts the same install URI again.
        assertTrue(UpdateManager(app).installDownloadedApk())
        assertEquals(install.data, shadowOf(app).nextStartedActivity.data)
    }
}
