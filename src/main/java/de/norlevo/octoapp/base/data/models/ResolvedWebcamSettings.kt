/*
 * Represents a webcam configuration resolved into one concrete streaming kind, with each variant
 * carrying the source webcam and what it needs to connect, such as a URL, extra headers or an
 * index. The sealed base takes a display description from each variant's constructor argument. For
 * MJPEG, callers get the URL through getUrl, which for Centauri webcams also launches a background
 * enable request.
 */
package de.norlevo.octoapp.base.data.models

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.engine.asCentauri
import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import io.github.aakira.napier.Napier
import io.ktor.http.Url
import kotlinx.coroutines.launch

sealed class ResolvedWebcamSettings(
    val description: String
) {
    abstract val webcam: WebcamSettings.Webcam

    data class MjpegSettings(
        private val url: Url,
        override val webcam: WebcamSettings.Webcam,
        val extraHeaders: Map<String, String>,
        val enableCommand: suspend (WebcamSettings.Webcam, String) -> Unit = { _, _ -> },
    ) : ResolvedWebcamSettings(url.toString()) {
        // Returns the stored URL at once. The enable call runs in appScope and is not awaited, so
        // a caller may open the stream before the camera has been switched on. Failures of the
        // enable call are only logged.
        suspend fun getUrl(instanceId: String) = url.also {
            // Centauri webcams must be switched on before the stream is available
            if (webcam.type == WebcamSettings.Webcam.Type.CentauriMjpeg) {
                appScope.launch {
                    try {
                        SharedBaseInjector.get().printerEngineProvider.printer(instanceId).asCentauri().webcamApi.enableWebcam()
                    } catch (e: Exception) {
                        Napier.e(tag = "MjpegSettings", message = "Error while enabling webcam: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * The URL is kept as a plain String here, unlike the Url-typed variants. Server certificates
     * default to an empty list.
     */
    data class RtspSettings(
        val url: String,
        override val webcam: WebcamSettings.Webcam,
        val extraHeaders: Map<String, String>,
        val serverCertificates: List<String> = emptyList(),
    ) : ResolvedWebcamSettings(url.toString())

    data class WebPageWebcamSettings(
        val url: Url,
        override val webcam: WebcamSettings.Webcam,
        val extraHeaders: Map<String, String>,
    ) : ResolvedWebcamSettings(url.toString())

    data class Unsupported(
        val displayName: String,
        override val webcam: WebcamSettings.Webcam,
    ) : ResolvedWebcamSettings("Unsupported webcam: $displayName")

    data class HlsSettings(
        val url: Url,
        override val webcam: WebcamSettings.Webcam,
        val extraHeaders: Map<String, String>,
    ) : ResolvedWebcamSettings(url.toString())

    /**
     * The description shows a one-based number only past the first camera: index 0 gives "Obico
     * Camera" and index 1 gives "Obico Camera #2".
     */
    data class ObicoSettings(
        val webcamIndex: Int,
        override val webcam: WebcamSettings.Webcam,
    ) : ResolvedWebcamSettings("Obico Camera${if (webcamIndex > 0) " #${webcamIndex + 1}" else ""}")

    data class BambuLabJpegSettings(
        val url: Url,
        override val webcam: WebcamSettings.Webcam,
        val extraHeaders: Map<String, String>,
    ) : ResolvedWebcamSettings(url.toString())
}
