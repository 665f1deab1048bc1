package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.ResolvedWebcamSettings
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.settings.WebcamSettings.Webcam.Type
import de.norlevo.octoapp.sharedcommon.http.framework.resolve

/**
 * The webcams the printer names, with their URLs resolved against the printer's current base URL.
 */
class GetWebcamSettingsUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase2<GetWebcamSettingsUseCase.Params, List<ResolvedWebcamSettings>>() {

    override suspend fun doExecute(param: Params, logger: Logger): List<ResolvedWebcamSettings> {
        val printer = printerEngineProvider.printer(param.instanceId)
        val base = printer.baseUrl.value
        return printer.settingsApi.getSettings().webcam.webcams.mapIndexed { index, webcam ->
            val url = webcam.urlStream?.let { base.url.resolve(it) }
            when {
                url == null -> ResolvedWebcamSettings.Unsupported(displayName = webcam.displayName, webcam = webcam)
                webcam.type == null || webcam.type == Type.Mjpeg || webcam.type == Type.CentauriMjpeg ->
                    ResolvedWebcamSettings.MjpegSettings(url = url, webcam = webcam, extraHeaders = base.headers)

                webcam.type == Type.Hls -> ResolvedWebcamSettings.HlsSettings(url = url, webcam = webcam, extraHeaders = base.headers)
                webcam.type == Type.BambuLabRtsp -> ResolvedWebcamSettings.RtspSettings(url = url.toString(), webcam = webcam, extraHeaders = base.headers)
                webcam.type == Type.BambuLabMjpeg -> ResolvedWebcamSettings.BambuLabJpegSettings(url = url, webcam = webcam, extraHeaders = base.headers)
                webcam.type == Type.JmuxerRaw || webcam.type == Type.IpCamera ->
                    ResolvedWebcamSettings.Unsupported(displayName = webcam.displayName, webcam = webcam)

                else -> ResolvedWebcamSettings.WebPageWebcamSettings(url = url, webcam = webcam, extraHeaders = base.headers)
            }.also { logger.d("Webcam $index: ${it.description}") }
        }
    }

    data class Params(
        val instanceId: String,
    )
}
