/*
 * Resolves the requested webcam through GetWebcamSettingsUseCase. It then builds a bitmap flow,
 * either from an MJPEG connection or from a loop of HTTP snapshot requests. A delay after each
 * emitted image throttles the flow. The result is wrapped in WebcamSnapshotFlow, which gets the
 * webcam and this use case, and then in OctoPrintSnapshotUrlFlow, which gets the URL in use.
 * Because doExecute wraps everything in flow, nothing is fetched until the result is collected.
 */
package de.norlevo.octoapp.base.usecase

import android.graphics.Bitmap
import de.norlevo.octoapp.base.data.models.ResolvedWebcamSettings
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.HttpPrinterEngine
import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.http.framework.resolve
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.octoapp.sharedexternalapis.mjpeg.JpegCoder
import de.norlevo.octoapp.sharedexternalapis.mjpeg.MjpegConnection
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.http.Url
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transform

/**
 * Webcam images at most every [Params.minimumDelayMs]: frames of the MJPEG stream when
 * [Params.useMjpegStream] is set and the webcam streams MJPEG, else images polled from its
 * snapshot URL. Each image is transformed as the webcam's settings ask.
 */
class GetWebcamSnapshotUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
    private val getWebcamSettingsUseCase: GetWebcamSettingsUseCase,
    val applyWebcamTransformationsUseCase: ApplyWebcamTransformationsUseCase,
) : UseCase<GetWebcamSnapshotUseCase.Params, Flow<GetWebcamSnapshotUseCase.Snapshot>>() {

    // A webcam without snapshots fails the flow, not the call
    override suspend fun doExecute(param: Params, logger: Logger): Flow<Snapshot> = flow { emitAll(snapshots(param, logger)) }

    private suspend fun snapshots(param: Params, logger: Logger): Flow<Snapshot> {
        // getOrNull gives null for an index past the end, or a negative one, which turns into
        // WebcamNotSupportedException.
        val settings = getWebcamSettingsUseCase.execute(GetWebcamSettingsUseCase.Params(param.instanceId))
            .getOrNull(param.webcamIndex) ?: throw WebcamNotSupportedException()
        val webcam = settings.webcam
        // The stream is used only when it is requested and the resolved settings are MJPEG. Any
        // other type, or no request, falls back to polling the snapshot URL.
        val (url, bitmaps) = if (param.useMjpegStream && settings is ResolvedWebcamSettings.MjpegSettings) {
            val streamUrl = settings.getUrl(param.instanceId)
            logger.i("Using MJPEG stream $streamUrl")
            // conflate keeps only the newest frame while the collector is busy or delaying, so
            // frames are dropped rather than buffered.
            UrlWithHeaders(streamUrl, settings.extraHeaders) to MjpegConnection(
                streamUrl = streamUrl,
                httpSettings = printerEngineProvider.httpClientSettings(),
                name = "snapshot",
                maxSize = param.maxWidth,
            ).load().filterIsInstance<MjpegConnection.MjpegSnapshot.Frame>().map { it.frame }.conflate()
        } else {
            // An engine that is not an HttpPrinterEngine gives null here, which makes the next
            // line throw.
            val engine = printerEngineProvider.printer(param.instanceId) as? HttpPrinterEngine
            // Polling needs a snapshot URL, the webcam's canSnapshot flag and an HTTP engine. If
            // any of them is missing, the flow fails with WebcamNotSupportedException.
            val snapshotUrl = webcam.snapshotUrl?.takeIf { webcam.canSnapshot && engine != null } ?: throw WebcamNotSupportedException()
            logger.i("Polling snapshot URL $snapshotUrl")
            // requireNotNull cannot fail, because the line above has already thrown for a null
            // engine.
            val base = requireNotNull(engine).baseUrl.value
            // The URL built from this base is only passed on with the flow. Each poll resolves the
            // snapshot URL again against the base that genericRequest supplies.
            UrlWithHeaders(base.url.resolve(snapshotUrl), base.headers) to pollSnapshots(engine, snapshotUrl, param.maxWidth)
        }

        return OctoPrintSnapshotUrlFlow(
            upstream = WebcamSnapshotFlow(
                // The stream runs on, only its latest frame is kept; polling waits for the delay
                upstream = bitmaps.transform {
                    emit(it)
                    // With minimumDelayMs 500, at most two images are emitted per second; with 0,
                    // images pass as fast as they arrive. While polling, the next request starts
                    // only after this delay, because the flow runs sequentially.
                    delay(param.minimumDelayMs)
                },
                webcam = webcam,
                useCase = this,
            ),
            url = url,
        )
    }

    /**
     * Loops without end, emitting one decoded image per request. Any exception that escapes
     * genericRequest or the decoder ends the flow.
     */
    private fun pollSnapshots(engine: HttpPrinterEngine, snapshotUrl: String, maxWidth: Int?) = flow {
        val coder = JpegCoder(lowQuality = false, logTag = "GetWebcamSnapshotUseCase", maxImageSize = maxWidth)
        while (true) {
            val bytes = engine.genericRequest { base, http ->
                http.get(base.url.resolve(snapshotUrl)) {
                    headers { base.headers.forEach { (k, v) -> append(k, v) } }
                    // Cache-Control asks caches along the way to fetch a new image on every poll.
                    header("Cache-Control", "no-store, no-cache")
                }.body<ByteArray>()
            }
            // Decodes the whole byte array. The coder was given maxWidth as its maximum image
            // size, and null leaves the size unlimited.
            emit(coder.decode(bytes, bytes.size))
        }
    }

    data class Params(
        val instanceId: String,
        val webcamIndex: Int,
        val useMjpegStream: Boolean = false,
        val minimumDelayMs: Long = 0,
        val maxWidth: Int? = null,
    )

    data class Snapshot(
        val bitmap: Bitmap,
        val source: SnapshotSource,
    )

    sealed class SnapshotSource {
        data class OctoPrintSnapshot(val url: Url) : SnapshotSource()
    }

    /**
     * Carries a localized message, looked up by string key, for showing to the user.
     */
    class WebcamNotSupportedException : SuppressedIllegalStateException("Webcam does not support snapshots"), UserMessageException {
        override val userMessage = getString("webcam___error_snapshots_not_supported")
    }
}
