/*
 * Holds camera stream settings decoded with kotlinx.serialization: an optional URL, optional
 * WebRTC STUN/TURN servers, and a mode that falls back to MJPEG when absent.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.camereastreamercontrol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class CameraStreamerControlExtras(
    val url: String? = null,
    val webrtc: WebRtc? = null,
    val mode: Mode = Mode.Mjpeg,
) {
    @Serializable
    data class Mjpeg(
        val cacheBuster: Boolean = false,
    )

    @Serializable
    data class WebRtc(
        val stun: String? = "stun:stun.l.google.com:19302",
        val turn: String? = null,
    )

    @Serializable
    enum class Mode {
        @SerialName("webrtc")
        WebRtc,
        @SerialName("mjpg")
        @JsonNames("mjpg", "mjpeg")
        Mjpeg
    }
}
