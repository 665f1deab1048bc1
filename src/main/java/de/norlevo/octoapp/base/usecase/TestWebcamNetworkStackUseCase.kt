package de.norlevo.octoapp.base.usecase

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.HttpPrinterEngine
import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.headers
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.URLBuilder
import io.ktor.http.takeFrom
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException

/**
 * Checks that the printer's webcam delivers a picture: fetches its snapshot (or the first frame of
 * its MJPEG stream) the way the app does, relative to the printer's URL and with its headers.
 */
class TestWebcamNetworkStackUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<TestWebcamNetworkStackUseCase.Params, TestWebcamNetworkStackUseCase.Finding>() {

    private companion object {
        const val MaxImageBytes = 10 * 1024 * 1024
    }

    data class Params(val instanceId: String, val webcam: WebcamSettings.Webcam)

    sealed class Finding {
        data class WebcamReady(val url: String, val image: Bitmap) : Finding()

        /**
         * The webcam answered, but not with a picture.
         */
        data class NoImage(val url: String) : Finding()

        /**
         * Only MJPEG webcams and snapshots can be tested.
         */
        data class UnsupportedWebcam(val type: WebcamSettings.Webcam.Type?) : Finding()
        data class UnexpectedIssue(val url: String?, val exception: Throwable) : Finding()
    }

    override suspend fun doExecute(param: Params, logger: Logger): Finding {
        val webcam = param.webcam
        val path = webcam.snapshotUrl?.takeIf { webcam.canSnapshot }
            ?: webcam.urlStream?.takeIf { webcam.type == null || webcam.type == WebcamSettings.Webcam.Type.Mjpeg }
            ?: return Finding.UnsupportedWebcam(webcam.type)

        var url: String? = null
        return try {
            val engine = printerEngineProvider.printer(param.instanceId) as HttpPrinterEngine
            val jpeg = engine.genericRequest { baseUrl, client ->
                val resolved = URLBuilder(baseUrl.url).takeFrom(path).build()
                url = resolved.toString()
                logger.i("Fetching $resolved")
                client.prepareGet(resolved) {
                    headers { baseUrl.headers.forEach { (k, v) -> append(k, v) } }
                    header("Cache-Control", "no-store, no-cache")
                }.execute { response ->
                    readFirstJpeg(response.bodyAsChannel())
                }
            }
            val image = jpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (image == null) Finding.NoImage(url.orEmpty()) else Finding.WebcamReady(url.orEmpty(), image)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Finding.UnexpectedIssue(url, e)
        }
    }

    /**
     * The bytes from the first JPEG start marker to the end marker after it: a snapshot is one
     * picture, a stream starts with its first frame. Null when the body ends first.
     */
    private suspend fun readFirstJpeg(channel: io.ktor.utils.io.ByteReadChannel): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var previous = 0
        var start = -1
        while (out.size() < MaxImageBytes) {
            val read = channel.readAvailable(buffer, 0, buffer.size)
            if (read < 0) return null
            for (i in 0 until read) {
                val byte = buffer[i].toInt() and 0xFF
                if (start < 0 && previous == 0xFF && byte == 0xD8) start = out.size() + i - 1
                if (start >= 0 && previous == 0xFF && byte == 0xD9) {
                    out.write(buffer, 0, i + 1)
                    return out.toByteArray().copyOfRange(start, out.size())
                }
                previous = byte
            }
            out.write(buffer, 0, read)
        }
        return null
    }
}
