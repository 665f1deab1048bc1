package de.norlevo.octoapp.engine.framework

import de.norlevo.octoapp.engine.models.settings.WebcamSettings.Webcam
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.encodedPath

/**
 * Guesses the kind of stream from its URL; the second value is the URL to use. Null if the URL
 * tells nothing.
 */
fun guessWebcamUrlType(url: String): Pair<Webcam.Type, String>? {
    val lower = url.trim().lowercase()
    val path = lower.substringBefore("?")
    return when {
        lower.startsWith("rtsp://") || lower.startsWith("rtsps://") -> Webcam.Type.IpCamera
        path.endsWith(".m3u8") -> Webcam.Type.Hls
        lower.isGo2RtcWebRtcUrl() -> Webcam.Type.WebRtcGoRtc
        lower.contains("action=stream") || path.endsWith(".mjpg") || path.endsWith(".mjpeg") -> Webcam.Type.Mjpeg
        else -> null
    }?.let { it to url.trim() }
}

/**
 * go2rtc's WebRTC page, e.g. http://host:1984/webrtc.html?src=cam
 */
fun String.isGo2RtcWebRtcUrl() = substringBefore("?").endsWith("/webrtc.html") && contains("src=")

/**
 * The websocket API of the same go2rtc stream, e.g. ws://host:1984/api/ws?src=cam
 */
fun String.toGo2RtcWsUrl(): String {
    val url = Url(this)
    return URLBuilder(url).apply {
        protocol = if (url.protocol == URLProtocol.HTTPS) URLProtocol.WSS else URLProtocol.WS
        encodedPath = url.encodedPath.substringBeforeLast("/") + "/api/ws"
    }.buildString()
}
