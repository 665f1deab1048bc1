/*
 * Models Moonraker's webcam list JSON for kotlinx.serialization, with every property nullable and
 * defaulting to null, so absent keys decode without error. Each webcam entry holds stream and
 * snapshot URLs, display flags and a Service constant that names its streaming backend.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.SafeBooleanSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Both the list and its elements are nullable, so callers must handle a missing list as well as
 * null entries.
 */
@Serializable
data class MoonrakerWebcamList(
    val webcams: List<Webcam?>? = null,
) {
    /**
     * The three flag fields decode through SafeBooleanSerializer rather than the default boolean
     * decoder.
     */
    @Serializable
    data class Webcam(
        @SerialName("aspect_ratio")
        val aspectRatio: String? = null,
        @Serializable(with = SafeBooleanSerializer::class)
        val enabled: Boolean? = null,
        @SerialName("extra_data")
        val extraData: JsonObject? = null,
        @SerialName("flip_horizontal")
        @Serializable(with = SafeBooleanSerializer::class)
        val flipHorizontal: Boolean? = null,
        @SerialName("flip_vertical")
        @Serializable(with = SafeBooleanSerializer::class)
        val flipVertical: Boolean? = null,
        val icon: String? = null,
        val location: String? = null,
        val name: String? = null,
        val rotation: Float? = null,
        val service: Service? = null,
        @SerialName("snapshot_url")
        val snapshotUrl: String? = null,
        val source: String? = null,
        @SerialName("stream_url")
        val streamUrl: String? = null,
        @SerialName("target_fps")
        val targetFps: Float? = null,
        @SerialName("target_fps_idle")
        val targetFpsIdle: Float? = null,
    ) {
        // Serial names are the streaming service identifiers used by Moonraker
        @Serializable
        enum class Service {
            /**
             * Decoding matches the JSON string against these serial names, not the Kotlin constant
             * names.
             */
            @SerialName("webrtc-camerastreamer")
            WebRtcCameraStreamer,

            @SerialName("mjpegstreamer")
            MjpegStreamer,

            @SerialName("mjpegstreamer-adaptive")
            MjpegStreamerAdaptive,

            @SerialName("webrtc-janus")
            WebRtcJanus,

            /**
             * The constant name differs from its serial name, and only the serial name is matched
             * in JSON.
             */
            @SerialName("jmuxer-stream")
            JmuxerRaw,

            @SerialName("hlsstream")
            HlsStream,

            @SerialName("webrtc-mediamtx")
            WebRtcMediaMtx,

            @SerialName("webrtc-go2rtc")
            WebRtcGo2Rtc,

            @SerialName("ipstream")
            IpCamera,

            @SerialName("uv4l-mjpeg")
            Uv4lMjpeg,

            @SerialName("iframe")
            IFrame
        }
    }
}
