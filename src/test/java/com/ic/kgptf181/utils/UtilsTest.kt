/*
 * Tests Utils' saving paths under Robolectric. A bitmap or an image data URL lands in the media
 * store as a content URI, other files are written under Download as a plain path, and a data URL
 * without a base64 marker fails without saving.
 */
package com.ic.kgptf181.utils

import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun imagesGoToThePicturesCollectionOtherFilesToDownloads() {
        val saved = Utils.saveImageToGallery(app, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "q.png")
        // The returned string doubles as the failure message, so a wrong result is printed.
        assertTrue(saved, saved.startsWith("content://media/"))

        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
        val image = Utils.saveFileFromBase64Url(app, "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "a.png", true)
        assertTrue(image.success)
        // An image result's path is a content URI, read back through the content resolver.
        assertArrayEquals(png, app.contentResolver.openInputStream(Uri.parse(image.path))!!.readBytes())

        val text = Utils.saveFileFromBase64Url(app, "data:text/plain;base64,aGVsbG8=", "b.txt", true)
        assertEquals("hello", File(text.path!!).readText())
        // A non-image result's path is a file path ending in the Download directory.
        assertTrue(text.path!!.endsWith("/Download/b.txt"))

        val notBase64 = Utils.saveFileFromBase64Url(app, "data:text/plain,hello", "c.txt", true)
        // Without ";base64" the URL is refused: success is false and the path is null.
        assertFalse(notBase64.success)
        assertNull(notBase64.path)
        // base64ToBitmap likewise returns null for a data URL that is not base64.
        assertNull(Utils.base64ToBitmap("data:image/png,plain"))
    }
}
