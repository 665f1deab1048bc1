package de.norlevo.octoapp.sharedexternalapis.mjpeg

import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import io.ktor.http.Url
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class MjpegStreamTest {

    private fun jpeg(width: Int, height: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    @Test
    fun `frames are cut out of a multipart stream`() = runBlocking {
        val sizes = listOf(64 to 48, 32 to 24, 80 to 60)
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            runCatching {
                server.accept().use { s ->
                    val reader = s.getInputStream().bufferedReader()
                    while (reader.readLine()?.isNotEmpty() == true) Unit
                    val out = s.getOutputStream()
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=\"frame\"\r\n\r\n".toByteArray())
                    // Each frame is written in two pieces so that frames and boundaries span reads
                    sizes.forEach { (w, h) ->
                        val image = jpeg(w, h)
                        out.write("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${image.size}\r\n\r\n".toByteArray() + image.copyOf(image.size / 2))
                        out.flush()
                        Thread.sleep(50)
                        out.write(image.copyOfRange(image.size / 2, image.size) + "\r\n".toByteArray())
                        out.flush()
                        Thread.sleep(50)
                    }
                    out.write("--frame\r\n".toByteArray())
                    out.flush()
                    Thread.sleep(2000)
                }
            }
        }

        val connection = MjpegConnection(
            streamUrl = Url("http://127.0.0.1:${server.localPort}/stream"),
            throwExceptions = true,
            httpSettings = HttpClientSettings(),
            name = "test",
        )
        val frames = withTimeout(20.seconds) {
            connection.load().filterIsInstance<MjpegConnection.MjpegSnapshot.Frame>().map { it.frame.width to it.frame.height }.take(3).toList()
        }
        server.close()
        assertEquals(sizes, frames)
    }
}
