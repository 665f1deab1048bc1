package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.ResolvedWebcamSettings
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.settings.WebcamSettings.Webcam.Extras.BambuExtras
import de.norlevo.octoapp.engine.models.settings.WebcamSettings.Webcam.Type
import de.norlevo.octoapp.sharedcommon.http.framework.resolve
import de.norlevo.octoapp.sharedcommon.url.isObicoUrl

/**
 * The webcams the printer names (as saved with its configuration, else as it reports them), with
 * their URLs resolved against the printer's current base URL, whose host stands for %ACTIVE_HOST%.
 * While the printer is reached through Obico, its webcams are Obico's frames.
 */
class GetWebcamSettingsUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<GetWebcamSettingsUseCase.Params, List<ResolvedWebcamSettings>>() {

    override suspend fun doExecute(param: Params, logger: Logger): List<ResolvedWebcamSettings> {
        val printer = printerEngineProvider.printer(param.instanceId)
        val config = printerEngineProvider.printerConfigurationRepository[param.instanceId]
        // Asked before the base URL is read: a dead URL is left for the next one here
        val webcams = (config?.settings ?: printer.settingsApi.getSettings()).webcam.webcams
        val base = printer.baseUrl.value
        val viaObico = base.url.isObicoUrl() || (config?.alternativeWebUrlPlugin == "obico" && base.url == config.alternativeWebUrl)
        return webcams.mapIndexed { index, webcam ->
            val url = webcam.urlStream?.replace("%ACTIVE_HOST%", base.url.host)?.let { base.url.resolve(it) }
            when {
                viaObico -> ResolvedWebcamSettings.ObicoSettings(webcamIndex = index, webcam = webcam)
                url == null -> ResolvedWebcamSettings.Unsupported(displayName = webcam.displayName, webcam = webcam)
                webcam.type == null || webcam.type == Type.Mjpeg || webcam.type == Type.CentauriMjpeg ->
                    ResolvedWebcamSettings.MjpegSettings(url = url, webcam = webcam, extraHeaders = base.headers)

                webcam.type == Type.Hls -> ResolvedWebcamSettings.HlsSettings(url = url, webcam = webcam, extraHeaders = base.headers)
                webcam.type == Type.BambuLabRtsp -> ResolvedWebcamSettings.RtspSettings(
                    url = url.toString(),
                    webcam = webcam,
                    extraHeaders = base.headers,
                    serverCertificates = listOfNotNull((webcam.extras as? BambuExtras)?.tlsCert),
                )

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
