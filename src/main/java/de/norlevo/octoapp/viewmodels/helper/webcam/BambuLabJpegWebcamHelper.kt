/*
 * Turns a Bambu Lab JPEG webcam connection's state stream into webcam UI states and passes them to
 * a caller's collector. emit checks that the webcam carries Bambu credentials, then opens the
 * connection. It maps each Loading or Frame state to State.Loading or MjpegReady and emits them
 * all. Frames go through one LowOverheadMediator per emit call, so downstream sees a new
 * MjpegReady only when the frames source changes, while later frames arrive through the mediator
 * itself.
 */
package de.norlevo.octoapp.viewmodels.helper.webcam

import de.norlevo.octoapp.base.data.models.ResolvedWebcamSettings
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import de.norlevo.octoapp.sharedcommon.http.DefaultHttpClient
import de.norlevo.octoapp.sharedexternalapis.bambulab.BambuLabJpegWebcamConnection
import de.norlevo.octoapp.sharedexternalapis.mjpeg.getHeightPx
import de.norlevo.octoapp.sharedexternalapis.mjpeg.getWidthPx
import de.norlevo.octoapp.viewmodels.BaseViewModelCore
import de.norlevo.octoapp.viewmodels.WebcamControlsViewModelCore.State
import de.norlevo.octoapp.viewmodels.WebcamControlsViewModelCore.State.MjpegReady
import de.norlevo.octoapp.viewmodels.helper.LowOverheadMediator
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

@OptIn(ExperimentalTime::class)
class BambuLabJpegWebcamHelper(
    private val core: BaseViewModelCore
) {
    private val tag = "BambuLabJpegHelper"
    private val octoPrintProvider = SharedBaseInjector.get().printerEngineProvider
    /**
     * Taken from the injector once, when the helper is constructed, and used only as the base for
     * createHttpClient.
     */
    private val httpSettings = SharedBaseInjector.get().httpClientSettings()

    suspend fun emit(
        collector: FlowCollector<State>,
        settings: ResolvedWebcamSettings.BambuLabJpegSettings,
        activeWebcam: Int,
        webcamCount: Int,
    ) {
        Napier.v(message = "Received settings: $settings", tag = tag)
        // The safe cast yields null for any other extras type, so requireNotNull throws
        // IllegalArgumentException with the actual extras in the message.
        val extras = requireNotNull(settings.webcam.extras as? WebcamSettings.Webcam.Extras.BambuExtras) {
            "Expected extras to be BambuExtras, got ${settings.webcam.extras}"
        }
        val connection = BambuLabJpegWebcamConnection()
        // Captured by the map lambda and kept for one emit call only, so separate calls never
        // share frames.
        var mediator: LowOverheadMediator<MjpegReady.Frame>? = null

        connection.connect(settings.url.host, settings.url.port, extras.username, extras.password)
            .map {
                when (it) {
                    is BambuLabJpegWebcamConnection.State.Loading ->
                        State.Loading(
                            webcamCount = webcamCount,
                            currentWebcamIndex = activeWebcam,
                            name = settings.webcam.displayName,
                        )

                    is BambuLabJpegWebcamConnection.State.Frame -> {
                        // The timestamp is wall-clock time when the frame is mapped, not when it
                        // was captured; an interval of 200 ms gives frameDelay 200.
                        val frame = MjpegReady.Frame(
                            bitmap = it.image,
                            fps = it.fps,
                            lastFrameReceivedTimestamp = Clock.System.now().toEpochMilliseconds(),
                            frameDelay = it.interval.inWholeMilliseconds
                        )

                        // Reuse the existing mediator so downstream keeps the same frames source
                        mediator = mediator?.also { m ->
                            m.publishData(frame)
                        } ?: LowOverheadMediator(frame)

                        // The non-null assertion holds because mediator was assigned just above.
                        MjpegReady(
                            frames = mediator!!,
                            flipH = settings.webcam.flipH,
                            flipV = settings.webcam.flipV,
                            rotate90 = settings.webcam.rotate90,
                            currentWebcamIndex = activeWebcam,
                            webcamCount = webcamCount,
                            name = settings.webcam.displayName,
                            frameDelayMs = it.interval.inWholeMilliseconds,
                            frameSizeWidthPx = it.image.getWidthPx(),
                            frameSizeHeightPx = it.image.getHeightPx(),
                        )
                    }
                }
            }.distinctUntilChangedBy {
                (it as? MjpegReady)?.frames
            }.let {
                // Suspends until the connection flow completes or the collecting coroutine is
                // cancelled.
                collector.emitAll(it)
            }
    }

    /**
     * Copies the shared HTTP settings, giving the client its own log tag and no cache.
     */
    private fun createHttpClient() = DefaultHttpClient(
        httpSettings.copy(
            logTag = "$tag/HTTP",
            cache = null,
        )
    )
}
