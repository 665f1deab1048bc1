/*
 * Adapts resolved HLS webcam settings to ExoWebcamHelper, passing the webcam, URL and extra
 * headers and naming the gated feature "HLS". No server certificates are passed, so the RTSP
 * certificate path applies only through the default empty list.
 */
package de.norlevo.octoapp.viewmodels.helper.webcam

import de.norlevo.octoapp.base.data.models.ResolvedWebcamSettings
import de.norlevo.octoapp.viewmodels.BaseViewModelCore
import de.norlevo.octoapp.viewmodels.WebcamControlsViewModelCore
import kotlinx.coroutines.flow.FlowCollector

internal class HlsWebcamHelper(private val core: BaseViewModelCore) {

    private val tag = "HlsWebcamHelper"
    /**
     * Each player lives only inside a single emit call, so one shared ExoWebcamHelper instance
     * holds no player between streams.
     */
    private val exoHelper = ExoWebcamHelper()

    suspend fun emit(
        collector: FlowCollector<WebcamControlsViewModelCore.State>,
        settings: ResolvedWebcamSettings.HlsSettings,
        activeWebcam: Int,
        webcamCount: Int,
    ) = exoHelper.emit(
        collector = collector,
        webcam = settings.webcam,
        extraHeaders = settings.extraHeaders,
        url = settings.url.toString(),
        activeWebcam = activeWebcam,
        webcamCount = webcamCount,
        featureName = "HLS",
    )
}
