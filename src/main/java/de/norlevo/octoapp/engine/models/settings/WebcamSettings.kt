package de.norlevo.octoapp.engine.models.settings

import kotlinx.serialization.json.JsonObject

/**
 * The webcams a printer offers. Stream URLs may hold %ACTIVE_HOST%, replaced by the host the app
 * currently talks to.
 */
data class WebcamSettings(
    val webcams: List<Webcam> = emptyList(),
    val multiCam: Boolean = false,
) {
    data class Webcam(
        val id: String,
        val service: String,
        val displayName: String,
        val urlStream: String?,
        val flipH: Boolean = false,
        val flipV: Boolean = false,
        val rotate90: Boolean = false,
        val videoAspectRatio: String = "16:9",
        val snapshotUrl: String? = null,
        val canSnapshot: Boolean = false,
        val extras: Extras? = null,
        val type: Type?,
    ) {
        enum class Type {
            Mjpeg,
            Iframe,
            WebRtcGoRtc,
            WebRtcCameraStreamer,
            WebRtcJanus,
            WebRtcMediaMtx,
            JmuxerRaw,
            Hls,
            IpCamera,
            BambuLabRtsp,
            BambuLabMjpeg,
            CentauriMjpeg,
        }

        sealed class Extras {
            data class GenericExtras(val json: JsonObject) : Extras()

            data class BambuExtras(
                val username: String,
                val password: String,
                val tlsCert: String,
            ) : Extras()
        }
    }
}
