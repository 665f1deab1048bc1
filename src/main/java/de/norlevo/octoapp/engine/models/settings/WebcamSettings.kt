/*
 * Describes a printer's webcams in serializable form. WebcamSettings lists them. Each Webcam
 * carries its stream and snapshot addresses, orientation flags and aspect ratio, a Type naming how
 * the stream is played, and optional Extras with data specific to a service.
 */
package de.norlevo.octoapp.engine.models.settings

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The webcams a printer offers. Stream URLs may hold %ACTIVE_HOST%, replaced by the host the app
 * currently talks to.
 */
@Serializable
data class WebcamSettings(
    val webcams: List<Webcam> = emptyList(),
    val multiCam: Boolean = false,
) {
    /**
     * The flips, rotation, aspect ratio, snapshot and extras fields have defaults, so they can be
     * left out when decoding.
     */
    @Serializable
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
        /**
         * displayName is a human-readable label. kotlinx.serialization writes and reads the
         * constant's name, such as WebRtcJanus, not this label.
         */
        @Serializable
        enum class Type(val displayName: String) {
            Mjpeg("MJPEG"),
            Iframe("Web page"),
            WebRtcGoRtc("WebRTC (go2rtc)"),
            WebRtcCameraStreamer("WebRTC (camera-streamer)"),
            WebRtcJanus("WebRTC (Janus)"),
            WebRtcMediaMtx("WebRTC (MediaMTX)"),
            JmuxerRaw("H.264 (jmuxer)"),
            Hls("HLS"),
            IpCamera("IP camera"),
            BambuLabRtsp("Bambu Lab RTSP"),
            BambuLabMjpeg("Bambu Lab JPEG"),
            CentauriMjpeg("Elegoo JPEG"),
        }

        /**
         * Extras is sealed, so it is serialized polymorphically over its two subclasses.
         */
        @Serializable
        sealed class Extras {
            /**
             * Keeps an arbitrary JSON object unchanged.
             */
            @Serializable
            data class GenericExtras(val json: JsonObject) : Extras()

            /**
             * Carries a username, a password and a TLS certificate as plain strings.
             */
            @Serializable
            data class BambuExtras(
                val username: String,
                val password: String,
                val tlsCert: String,
            ) : Extras()
        }
    }
}
