// Stand-in for VasDolly's APK channel reader (com.tencent.vasdolly, not served): a small working reader
// of an APK's signing block ID-value pairs (V2SchemeUtil) and of its zip comment (V1SchemeUtil).
package com.tencent.vasdolly.common

import com.tencent.vasdolly.common.apk.SignatureNotFoundException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object V2SchemeUtil {
    private const val EOCD_SIGNATURE = 0x06054b50
    internal const val EOCD_MIN_SIZE = 22
    private const val MAGIC = "APK Sig Block 42"

    /**
     * The APK signing block (the block right before the central directory: its size, its ID-value
     * pairs, its size again and the magic), read whole.
     */
    @JvmStatic
    @Throws(IOException::class, SignatureNotFoundException::class)
    fun getApkSigningBlock(apk: File): ByteBuffer {
        RandomAccessFile(apk, "r").use { file ->
            val eocd = findEndOfCentralDirectory(file)
            val cdOffset = eocd.getInt(16).toLong() and 0xFFFFFFFFL
            if (cdOffset < 24) throw SignatureNotFoundException("APK too small for an APK signing block")
            val footer = read(file, cdOffset - 24, 24)
            if (String(footer.array(), 8, 16, Charsets.US_ASCII) != MAGIC) {
                throw SignatureNotFoundException("No APK signing block before the central directory")
            }
            val blockSize = footer.getLong(0)
            val total = blockSize + 8
            if (blockSize < 24 || total > cdOffset || total > Int.MAX_VALUE) {
                throw SignatureNotFoundException("APK signing block size out of range: $blockSize")
            }
            val block = read(file, cdOffset - total, total.toInt())
            if (block.getLong(0) != blockSize) {
                throw SignatureNotFoundException("APK signing block sizes differ")
            }
            return block
        }
    }

    /** The ID-value pairs of a signing block [getApkSigningBlock] returned; each value a view of the block's bytes. */
    @JvmStatic
    @Throws(SignatureNotFoundException::class)
    fun getAllIdValue(block: ByteBuffer): Map<Int, ByteBuffer>? {
        val pairs = block.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        pairs.position(8)
        pairs.limit(block.limit() - 24)
        val result = LinkedHashMap<Int, ByteBuffer>()
        while (pairs.hasRemaining()) {
            if (pairs.remaining() < 8) throw SignatureNotFoundException("Truncated ID-value pair length")
            val length = pairs.getLong()
            if (length < 4 || length > pairs.remaining()) {
                throw SignatureNotFoundException("ID-value pair length out of range: $length")
            }
            val id = pairs.getInt()
            val end = pairs.position() + length.toInt() - 4
            val value = pairs.duplicate()
            value.limit(end)
            result[id] = value.slice()
            pairs.position(end)
        }
        return result
    }

    /** The end of central directory record with its comment, searched from the end of the file. */
    internal fun findEndOfCentralDirectory(file: RandomAccessFile): ByteBuffer {
        val length = file.length()
        if (length < EOCD_MIN_SIZE) throw IOException("Not a zip file")
        val tailSize = minOf(length, (EOCD_MIN_SIZE + 0xFFFF).toLong()).toInt()
        val tail = read(file, length - tailSize, tailSize)
        for (start in tailSize - EOCD_MIN_SIZE downTo 0) {
            if (tail.getInt(start) == EOCD_SIGNATURE &&
                (tail.getShort(start + 20).toInt() and 0xFFFF) == tailSize - EOCD_MIN_SIZE - start
            ) {
                return ByteBuffer.wrap(tail.array(), start, tailSize - start).slice().order(ByteOrder.LITTLE_ENDIAN)
            }
        }
        throw IOException("No zip end of central directory record")
    }

    private fun read(file: RandomAccessFile, offset: Long, size: Int): ByteBuffer {
        val bytes = ByteArray(size)
        file.seek(offset)
        file.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    }
}

object V1SchemeUtil {
    /** The channel written in the APK's zip comment. */
    @JvmStatic
    @Throws(IOException::class)
    fun readChannel(apk: File): String {
        RandomAccessFile(apk, "r").use { file ->
            val eocd = V2SchemeUtil.findEndOfCentralDirectory(file)
            val commentLength = eocd.getShort(20).toInt() and 0xFFFF
            // The whole trimmed comment is taken as the channel here, while VasDolly's own V1
            // reader reads its channel record from the end of the comment (a magic, a length and
            // the channel bytes) and fails when that magic is absent.
            val comment = String(eocd.array(), eocd.arrayOffset() + V2SchemeUtil.EOCD_MIN_SIZE, commentLength, Charsets.UTF_8).trim()
            if (comment.isEmpty()) throw IOException("No channel in the zip comment")
            return comment
        }
    }
}
