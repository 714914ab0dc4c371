package com.ic.kgptf181.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import java.io.File
import java.io.OutputStream

/**
 * 通用工具：Base64图片解码、保存图片到相册、保存Base64数据URL为文件
 */
class Utils {
    companion object {
        /** 保存结果：是否成功、保存路径、失败原因 */
        data class SaveResult(val success: Boolean, val path: String?, val error: String?)

        /**
         * 将 data:image/...;base64, URL 或纯Base64字符串解码为Bitmap
         * @return Bitmap? 无法解码时返回null
         */
        fun base64ToBitmap(base64Data: String): Bitmap? {
            val bytes = decodeBase64(base64Data) ?: return null
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }

        /**
         * 保存图片到系统相册（Pictures）
         * @return String 保存位置，失败时返回空字符串
         */
        fun saveImageToGallery(context: Context, bitmap: Bitmap, fileName: String): String {
            val png = fileName.endsWith(".png", ignoreCase = true)
            return try {
                saveToPictures(context, fileName, if (png) "image/png" else "image/jpeg") { out ->
                    bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, out)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }

        /**
         * 将Base64数据URL保存为文件
         * @param saveToGallery 为图片时保存到相册，否则保存到应用的下载目录
         */
        fun saveFileFromBase64Url(context: Context, base64Url: String, fileName: String, saveToGallery: Boolean): SaveResult {
            val bytes = decodeBase64(base64Url) ?: return SaveResult(false, null, "invalid base64 data")
            val mimeType = base64Url.substringAfter("data:", "").substringBefore(";", "")
            return try {
                val path = if (saveToGallery && mimeType.startsWith("image/")) {
                    saveToPictures(context, fileName, mimeType) { it.write(bytes) }
                } else {
                    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
                    File(dir, fileName).apply { parentFile?.mkdirs(); writeBytes(bytes) }.absolutePath
                }
                if (path.isEmpty()) SaveResult(false, null, "cannot create $fileName") else SaveResult(true, path, null)
            } catch (e: Exception) {
                SaveResult(false, null, e.message ?: e.toString())
            }
        }

        private fun decodeBase64(data: String): ByteArray? {
            val payload = if (data.startsWith("data:")) {
                if (!data.substringBefore(",").endsWith(";base64")) return null
                data.substringAfter(",")
            } else data
            return try {
                Base64.decode(payload, Base64.DEFAULT).takeIf { it.isNotEmpty() }
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        private fun saveToPictures(context: Context, fileName: String, mimeType: String, write: (OutputStream) -> Unit): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return ""
                resolver.openOutputStream(uri)?.use(write) ?: return ""
                return uri.toString()
            }
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val file = File(dir, fileName).apply { parentFile?.mkdirs() }
            file.outputStream().use(write)
            @Suppress("DEPRECATION")
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
            return file.absolutePath
        }
    }
}
