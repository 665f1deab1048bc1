/*
 * Turns a byte range into a Bitmap with BitmapFactory. When a size limit is set, it first reads
 * only the bounds to pick a sample size.
 */
package de.norlevo.octoapp.sharedexternalapis.mjpeg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.github.aakira.napier.Napier

/**
 * Decodes JPEG frames. [lowQuality] decodes to RGB 565 (half the memory); [maxImageSize] scales
 * frames down by powers of two until neither side exceeds it.
 */
class JpegCoder(
    private val lowQuality: Boolean,
    private val logTag: String,
    private val maxImageSize: Int?,
) {

    fun decode(bytes: ByteArray, length: Int, offset: Int = 0): Bitmap {
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = if (lowQuality) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888
        }

        if (maxImageSize != null) {
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, offset, length, options)
            var sampleSize = 1
            // Integer division. Example with a limit of 1000 and a 4000×3000 image: 4000 > 1000
            // gives 2, 2000 > 1000 gives 4, and 1000 is not above 1000, so the image is decoded at
            // 1000×750.
            while (maxOf(options.outWidth, options.outHeight) / sampleSize > maxImageSize) sampleSize *= 2
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
        }

        // decodeByteArray returns null for data it can't decode. That becomes an
        // IllegalStateException, and its message is logged as a warning before it is thrown.
        return BitmapFactory.decodeByteArray(bytes, offset, length, options) ?: throw IllegalStateException("Unable to decode JPEG of $length bytes").also {
            Napier.w(tag = logTag, message = it.message ?: "")
        }
    }
}
