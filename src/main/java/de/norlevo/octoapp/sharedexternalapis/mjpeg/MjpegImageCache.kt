package de.norlevo.octoapp.sharedexternalapis.mjpeg

import android.graphics.Bitmap
import io.github.aakira.napier.Napier

/**
 * Collects the bytes of a multipart MJPEG stream and cuts the JPEG frames out of it: a frame
 * starts at the JPEG start marker and ends where the next boundary begins.
 */
internal class MjpegImageCache(maxImageSize: Int?, private val logTag: String) {

    private val coder = JpegCoder(lowQuality = false, logTag = logTag, maxImageSize = maxImageSize)
    private var buffer = ByteArray(256 * 1024)
    private var size = 0

    var imageCounter = 0L
        private set

    data class Indices(val start: Int?, val end: Int?, val nextOffset: Int)

    fun reset() {
        size = 0
    }

    fun push(bytes: ByteArray, count: Int) {
        if (size + count > buffer.size) {
            buffer = buffer.copyOf(maxOf(buffer.size * 2, size + count))
        }
        System.arraycopy(bytes, 0, buffer, size, count)
        size += count
    }

    /**
     * [offset] is where the search for the end stopped last time (nextOffset of the last result),
     * so the bytes searched before are not searched again.
     */
    fun indexOf(offset: Int, boundary: String): Indices {
        val start = find(JpegStart, 0) ?: return Indices(null, null, 0)
        val boundaryBytes = boundary.encodeToByteArray()
        val searchFrom = maxOf(offset, start + JpegStart.size)
        val end = find(boundaryBytes, searchFrom)
        return if (end == null) {
            Indices(start, null, maxOf(searchFrom, size - boundaryBytes.size + 1))
        } else {
            Indices(start, end, end)
        }
    }

    /**
     * Decodes the frame between [start] and [end] and drops all bytes before [end]. Null if the
     * frame can't be decoded.
     */
    fun readImage(start: Int, end: Int): Bitmap? = try {
        coder.decode(buffer, end - start, start)
    } catch (e: Exception) {
        Napier.w(tag = logTag, message = "Dropping frame: ${e.message}")
        null
    } finally {
        System.arraycopy(buffer, end, buffer, 0, size - end)
        size -= end
        imageCounter++
    }

    private fun find(pattern: ByteArray, from: Int): Int? {
        var i = from.coerceAtLeast(0)
        val last = size - pattern.size
        while (i <= last) {
            var j = 0
            while (j < pattern.size && buffer[i + j] == pattern[j]) j++
            if (j == pattern.size) return i
            i++
        }
        return null
    }

    private companion object {
        val JpegStart = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
    }
}
