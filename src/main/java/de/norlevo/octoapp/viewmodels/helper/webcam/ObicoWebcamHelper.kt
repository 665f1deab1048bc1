/*
 * Polls the Obico API for the selected webcam's snapshot roughly every ten seconds and turns each
 * result into webcam UI states. When no snapshot URL is returned, it emits an error state carrying
 * ObicoNotWatchingPrinterException. Otherwise it downloads the image over its own HTTP client,
 * decodes it as JPEG, and pushes the frame into one LowOverheadMediator that every emitted
 * MjpegReady state shares. Failures restart the polling flow a limited number of times, and the
 * HTTP client is closed whenever the flow completes.
 */
package de.norlevo.octoapp.viewmodels.helper.webcam

import de.norlevo.octoapp.base.data.models.ResolvedWebcamSettings
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.sharedcommon.http.DefaultHttpClient
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.octoapp.sharedexternalapis.mjpeg.JpegCoder
import de.norlevo.octoapp.sharedexternalapis.mjpeg.getHeightPx
import de.norlevo.octoapp.sharedexternalapis.mjpeg.getWidthPx
import de.norlevo.octoapp.viewmodels.BaseViewModelCore
import de.norlevo.octoapp.viewmodels.WebcamControlsViewModelCore.State
import de.norlevo.octoapp.viewmodels.helper.LowOverheadMediator
import io.github.aakira.napier.Napier
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.isActive
import kotlin.time.Duration.Companion.seconds

class ObicoWebcamHelper(private val core: BaseViewModelCore) {

    private val tag = "ObicoWebcamHelper"
    private val octoPrintProvider = SharedBaseInjector.get().printerEngineProvider
    private val httpSettings = SharedBaseInjector.get().httpClientSettings()

    /**
     * Its userMessage is loaded from a string resource, so the error state can show readable text.
     */
    class ObicoNotWatchingPrinterException : SuppressedIllegalStateException("Obico not watching printer"), UserMessageException {
        override val userMessage = getString("configure_remote_acces___spaghetti_detective___webcam_not_watching")
    }

    suspend fun emit(collector: FlowCollector<State>, settings: ResolvedWebcamSettings.ObicoSettings, activeWebcam: Int, webcamCount: Int) {
        Napier.v("Received settings: ${settings.webcamIndex}", tag = tag)
        val api = octoPrintProvider.printer(instanceId = core.instanceId).obicoApi
        val client = createHttpClient()
        val coder = JpegCoder(false, "$tag/JPEG", null)
        val nextFrameDelay = 10.seconds
        // 10 s + 1 s gives 11000 ms, which is used both as the frame's display delay and as
        // frameDelayMs.
        val frameDisplayNotBefore = nextFrameDelay + 1.seconds
        // Declared outside the flow, so it survives the restarts made by retryWhen and keeps the
        // same instance for the whole call.
        var mediator: LowOverheadMediator<State.MjpegReady.Frame>? = null

        collector.emitAll(
            flow {
                // The loop ends when the collecting coroutine is cancelled; the delay below also
                // stops on cancellation.
                while (currentCoroutineContext().isActive) {
                    Napier.v("Preparing to load frame", tag = tag)
                    val result = api.getObicoCamFrame(camIndex = activeWebcam)
                    val snapshotUrl = result.snapshot

                    if (snapshotUrl == null) {
                        Napier.d("No snapshot, emitting error", tag = tag)
                        emit(
                            value = State.Error(
                                webcamCount = webcamCount,
                                currentWebcamIndex = activeWebcam,
                                name = settings.webcam.displayName,
                                error = ObicoNotWatchingPrinterException(),
                            )
                        )
                    } else {
                        Napier.v("Snapshot URL available, loading image", tag = tag)
                        val array = client.request {
                            url(snapshotUrl)
                            method = HttpMethod.Get
                        }.bodyAsChannel().toByteArray()
                        // The whole downloaded byte array is decoded as one JPEG.
                        val frame = coder.decode(array, array.size)
                        val frameState = State.MjpegReady.Frame(frame, 0f, 0L, frameDisplayNotBefore.inWholeMilliseconds)
                        // The first frame creates the mediator, and later frames are published
                        // into it, so every emitted MjpegReady refers to the same frame source.
                        mediator = mediator?.apply {
                            publishData(frameState)
                        } ?: LowOverheadMediator(frameState)

                        Napier.v("Snapshot loaded, emitting image", tag = tag)
                        emit(
                            value = State.MjpegReady(
                                webcamCount = webcamCount,
                                currentWebcamIndex = activeWebcam,
                                name = settings.webcam.displayName,
                                flipH = settings.webcam.flipH,
                                flipV = settings.webcam.flipV,
                                rotate90 = settings.webcam.rotate90,
                                frameDelayMs = frameDisplayNotBefore.inWholeMilliseconds,
                                frameSizeWidthPx = frame.getWidthPx(),
                                frameSizeHeightPx = frame.getHeightPx(),
                                frames = mediator!!,
                            )
                        )
                    }

                    delay(nextFrameDelay)
                }
            }.retryWhen { cause: Throwable, attempt ->
                Napier.e("Failed to get snapshot", cause, tag = tag)
                // attempt starts at 0 and is not reset after a successful frame, so at most three
                // restarts (attempts 0, 1, 2) happen over the flow's lifetime, and the fourth
                // failure propagates to the collector.
                attempt <= 2
            }.onCompletion { client.close() }
        )
    }

    /**
     * Copies the shared HTTP settings with its own log tag and a null cache setting.
     */
    private fun createHttpClient() = DefaultHttpClient(
        settings = httpSettings.copy(
            logTag = "$tag/HTTP",
            cache = null,
        )
    )
}
