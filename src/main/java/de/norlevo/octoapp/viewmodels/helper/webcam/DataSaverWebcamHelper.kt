/*
 * Turns the webcam snapshot flow into view states for data-saver mode, where frames arrive as
 * periodic snapshots. The emit extension requests snapshots at most 720 px wide and at least
 * dataSaverInterval apart, then wraps each bitmap in a frame. Later frames are pushed through one
 * shared mediator. Unsupported webcams become a non-retryable Error state, and other failures
 * propagate.
 */
package de.norlevo.octoapp.viewmodels.helper.webcam

import de.norlevo.octoapp.base.data.models.ResolvedWebcamSettings
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.exceptions.WebcamDisabledException
import de.norlevo.octoapp.base.usecase.GetWebcamSnapshotUseCase
import de.norlevo.octoapp.sharedexternalapis.mjpeg.getHeightPx
import de.norlevo.octoapp.sharedexternalapis.mjpeg.getWidthPx
import de.norlevo.octoapp.viewmodels.BaseViewModelCore
import de.norlevo.octoapp.viewmodels.WebcamControlsViewModelCore
import de.norlevo.octoapp.viewmodels.helper.LowOverheadMediator
import kotlin.time.Clock
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

internal class DataSaverWebcamHelper(
    private val core: BaseViewModelCore
) {

    /**
     * Resolved from the injector on each access rather than held in a field.
     */
    private val getWebcamSnapshotUseCase get() = SharedBaseInjector.get().getWebcamSnapshotUseCase()

    suspend fun FlowCollector<WebcamControlsViewModelCore.State>.emit(
        settings: ResolvedWebcamSettings,
        dataSaverInterval: Long,
        activeWebcam: Int,
        webcamCount: Int,
    ) {
        var onFrameReceived: LowOverheadMediator<WebcamControlsViewModelCore.State.MjpegReady.Frame>? = null
        // Frame delay is the snapshot interval plus 250 ms; for example, a 2000 ms interval gives
        // 2250.
        val frameInterval = (250 + dataSaverInterval)
        // Every MjpegReady state carries the same mediator, so the distinctUntilChangedBy at the
        // end passes only the first ready state downstream. Later frames reach observers solely
        // through the mediator.
        emitAll(
            getWebcamSnapshotUseCase.execute(
                GetWebcamSnapshotUseCase.Params(
                    instanceId = core.instanceId,
                    webcamIndex = activeWebcam,
                    useMjpegStream = true,
                    minimumDelayMs = dataSaverInterval,
                    maxWidth = 720,
                )
            ).map {
                // The fps value comes from the interval rather than from measured arrivals; a 2000
                // ms interval gives 0.5.
                val frame = WebcamControlsViewModelCore.State.MjpegReady.Frame(
                    bitmap = it.bitmap,
                    fps = (1000f / dataSaverInterval.toFloat()),
                    lastFrameReceivedTimestamp = Clock.System.now().toEpochMilliseconds(),
                    frameDelay = frameInterval
                )
                // The mediator is created once per emit call, seeded with the first frame. Each
                // later frame is published into it instead of building a new one.
                if (onFrameReceived == null) {
                    onFrameReceived = LowOverheadMediator(initial = frame)
                } else {
                    onFrameReceived?.publishData(frame)
                }
                WebcamControlsViewModelCore.State.MjpegReady(
                    webcamCount = webcamCount,
                    currentWebcamIndex = activeWebcam,
                    frames = onFrameReceived!!,
                    name = settings.webcam.displayName,
                    rotate90 = false,
                    flipH = false,
                    flipV = false,
                    frameDelayMs = frameInterval,
                    frameSizeWidthPx = it.bitmap.getWidthPx(),
                    frameSizeHeightPx = it.bitmap.getHeightPx()
                )
            }.catch {
                // A WebcamNotSupportedException is turned into an Error state with canRetry false.
                // Because it is emitted from catch, the flow ends after it.
                if (it is GetWebcamSnapshotUseCase.WebcamNotSupportedException) {
                    emit(
                        WebcamControlsViewModelCore.State.Error(
                            webcamCount = webcamCount,
                            currentWebcamIndex = activeWebcam,
                            name = settings.webcam.displayName,
                            error = WebcamDisabledException(it.userMessage),
                            canRetry = false,
                        )
                    )
                } else {
                    // Any other exception reaches the collector unchanged.
                    throw it
                }
            }.distinctUntilChangedBy { (it as? WebcamControlsViewModelCore.State.MjpegReady)?.frames }
        )
    }
}
