/*
 * Checks GetWebcamSnapshotUseCase with a webcam stored in a MoonrakerStandIn's database and a Ktor
 * CIO server on a free local port that serves one JPEG at /snapshot. The test posts a webcams
 * entry with that snapshot URL and flip_horizontal set, then saves the printer as active. It takes
 * the first snapshot from the use case within 30 seconds and checks its source URL and pixels. The
 * image is red only on its left half, so red on the right side of the returned bitmap shows that
 * the flip was applied.
 */
package de.norlevo.octoapp.base.usecase

import android.graphics.Color
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import io.ktor.http.ContentType
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class WebcamSnapshotTest {

    private val standIn = MoonrakerStandIn(apiKey = "key").start()

    // A 16x8 image, red on its left half
    private val jpeg = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB)
        // Only columns 0 to 7 of 16 are set to red; the rest stays black, the zero value a new
        // TYPE_INT_RGB image starts with.
        for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, 0xFF0000)
        // JPEG is lossy, so the pixel checks use thresholds on the red channel rather than exact
        // values.
        ImageIO.write(image, "jpg", out)
    }.toByteArray()
    /**
     * Port 0 lets Ktor bind a free port; the test reads the port it got from resolvedConnectors.
     */
    private val camera = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        routing { get("/snapshot") { call.respondBytes(jpeg, ContentType.Image.JPEG) } }
    }.start(wait = false)

    @After
    fun tearDown() {
        // Stops with a 100 ms grace period and a 500 ms timeout.
        camera.stop(100, 500)
        standIn.close()
    }

    @Test
    fun `a snapshot comes from the webcam's snapshot URL, flipped as the webcam is set up`() = runBlocking(Dispatchers.Default) {
        val snapshotUrl = "http://127.0.0.1:${camera.engine.resolvedConnectors().first().port}/snapshot"
        // One webcam: stream_url is relative, while snapshot_url points at the local camera
        // server.
        val webcam = """{"name":"Cam","service":"mjpegstreamer","stream_url":"/webcam/?action=stream","snapshot_url":"$snapshotUrl","flip_horizontal":true}"""
        (URI("${standIn.url}server/database/post_item").toURL().openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("X-Api-Key", "key")
            setRequestProperty("Content-Type", "application/json")
            // Stores the list under namespace and key "webcams" with the API key header; the 200
            // check fails early if the write is refused.
            outputStream.use { it.write("""{"namespace":"webcams","key":"webcams","value":[$webcam]}""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        val graph = SharedBaseInjector.get()
        graph.printerConfigRepository.setActive(PrinterConfigurationV3(id = "p", webUrl = standIn.url.toUrl(), apiKey = "key", type = BackendType.Moonraker), "test")

        // A Long passed to withTimeout is in milliseconds, so this is 30 seconds.
        val snapshot = withTimeout(30_000) {
            graph.getWebcamSnapshotUseCase().execute(GetWebcamSnapshotUseCase.Params(instanceId = "p", webcamIndex = 0)).first()
        }

        // The source must be an OctoPrintSnapshot even for this Moonraker printer, and it must
        // carry the configured URL unchanged.
        assertEquals(snapshotUrl, (snapshot.source as GetWebcamSnapshotUseCase.SnapshotSource.OctoPrintSnapshot).url.toString())
        assertEquals(16, snapshot.bitmap.width)
        // A horizontal flip of 16 columns maps x to 15 - x. x = 14 comes from column 1, which is
        // red, and x = 1 comes from column 14, which is black. The bounds 200 and 60 leave room
        // for JPEG error.
        assertTrue(Color.red(snapshot.bitmap.getPixel(14, 4)) > 200)
        assertTrue(Color.red(snapshot.bitmap.getPixel(1, 4)) < 60)
    }
}
