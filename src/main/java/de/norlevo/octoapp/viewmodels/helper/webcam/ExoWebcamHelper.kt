/*
 * Turns a webcam stream URL into a flow of player states, gated by the "hls_webcam" billing
 * feature flag. Each flag value goes through transformLatest, which cancels any earlier branch.
 * When the flag is enabled, a fresh ExoPlayer is built, any earlier one held in the shared local
 * player variable is released, and VideoReady is emitted. Otherwise FeatureNotAvailable is
 * emitted. onEach then picks an RTSP or HTTP media source for each VideoReady state and starts
 * playback, and onCompletion releases whatever player remains. The whole chain runs on the main
 * dispatcher before reaching the collector.
 */
package de.norlevo.octoapp.viewmodels.helper.webcam

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector
import de.norlevo.octoapp.sharedcommon.tls.TrustedRootSslContextFactory
import de.norlevo.octoapp.viewmodels.WebcamControlsViewModelCore
import io.github.aakira.napier.Napier
import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest

internal class ExoWebcamHelper {

    private val tag = "ExoWebcamHelper"

    suspend fun emit(
        collector: FlowCollector<WebcamControlsViewModelCore.State>,
        webcam: WebcamSettings.Webcam,
        extraHeaders: Map<String, String>?,
        url: String,
        activeWebcam: Int,
        webcamCount: Int,
        featureName: String,
        serverCertificates: List<String> = emptyList(),
    ) {
        // Holds the most recently built player so that a later flag emission and the completion
        // handler can stop and release it. It is shared by the lambdas below and lives only for
        // this emit call.
        var player: Player? = null

        BillingManager.isFeatureEnabledFlow("hls_webcam").transformLatest {
            emitAll(flow<WebcamControlsViewModelCore.State> {
                if (it) {
                    Napier.i("HLS/RTSP streams enabled, constructing player", tag = tag)
                    // The previous player is stopped and released before the new one is stored, so
                    // the flag turning on again does not leave two players alive.
                    val exoPlayer = ExoPlayer.Builder(SharedCommonInjector.get().platform.context as Context).build().also { created ->
                        player?.stop()
                        player?.release()
                        player = created
                    }
                    emit(
                        WebcamControlsViewModelCore.State.VideoReady(
                            player = exoPlayer,
                            extraHeaders = extraHeaders,
                            webcamCount = webcamCount,
                            currentWebcamIndex = activeWebcam,
                            flipH = webcam.flipH,
                            flipV = webcam.flipV,
                            rotate90 = webcam.rotate90,
                            uri = url,
                            name = webcam.displayName,
                        )
                    )
                } else {
                    emit(
                        WebcamControlsViewModelCore.State.FeatureNotAvailable(
                            webcamCount = webcamCount,
                            currentWebcamIndex = activeWebcam,
                            name = webcam.displayName,
                            uri = url,
                            feature = featureName
                        )
                    )
                }
            })
        }.onEach { state ->
            if (state is WebcamControlsViewModelCore.State.VideoReady) {
                Napier.i("Starting Exo player: ${state.uri}", tag = tag)
                val mediaItem = MediaItem.fromUri(Uri.parse(state.uri))

                val mediaSource = if (state.uri.startsWith("rtsps://") || state.uri.startsWith("rtsp://")) {
                    val ssl = if (serverCertificates.isNotEmpty()) {
                        TrustedRootSslContextFactory.createSslContext(serverCertificates).socketFactory
                    } else if (state.uri.startsWith("rtsps://")) {
                        SSLContext.getDefault().socketFactory
                    } else {
                        SocketFactory.getDefault()
                    }
                    // Use RtspMediaSource for RTSP streams
                    RtspMediaSource.Factory()
                        .setSocketFactory(ssl)
                        .setDebugLoggingEnabled(true)
                        .createMediaSource(mediaItem)
                } else {
                    // Use DefaultMediaSourceFactory for HTTP/HLS streams
                    DefaultMediaSourceFactory(DefaultHttpDataSource.Factory().apply {
                        // Only set default request properties if they're not null
                        state.extraHeaders?.let { headers ->
                            setDefaultRequestProperties(headers)
                        }
                    }).createMediaSource(mediaItem)
                }

                // Playback is started here as a side effect rather than by the collector. The
                // media source has to be set before prepare() loads it.
                state.player.apply {
                    setMediaSource(mediaSource)
                    prepare()
                    play()
                }
            }
        }.onCompletion {
            Napier.i("Stopping video playback", tag = tag)
            // onCompletion runs on normal end, error or cancellation, so the last player is always
            // freed. Clearing the variable keeps it from being released twice.
            player?.stop()
            player?.release()
            player = null
        }.flowOn(Dispatchers.Main).collect(collector)
    }
}
