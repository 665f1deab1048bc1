/*
 * The stand-in printers' cameras (part of the stand-ins in stubs/, not of the app): a frame drawn
 * from a printer's hotend, and the MJPEG stream that carries such frames, 10 a second.
 */
package stubs.webcam

import io.ktor.http.ContentType
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** MJPEG's content type: one JPEG part after another. */
val MjpegContentType = ContentType.parse("multipart/x-mixed-replace; boundary=frame")

/** A 64×36 JPEG: its left half red, greener the hotter [heat] is up to [maxHeat], its right half blue. */
fun webcamFrame(heat: Double, maxHeat: Double): ByteArray {
    val left = 0xFF0000 or ((heat / maxHeat * 255).roundToInt().coerceIn(0, 255) shl 8)
    val image = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 64) for (y in 0 until 36) image.setRGB(x, y, if (x < 32) left else 0x0000FF)
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

/** Writes the frames of [frame] as MJPEG parts, 10 a second, while [streaming]. */
suspend fun ByteWriteChannel.writeMjpeg(streaming: () -> Boolean = { true }, frame: () -> ByteArray) {
    while (streaming()) {
        val bytes = frame()
        writeFully("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${bytes.size}\r\n\r\n".toByteArray())
        writeFully(bytes + "\r\n".toByteArray())
        flush()
        delay(100)
    }
}
