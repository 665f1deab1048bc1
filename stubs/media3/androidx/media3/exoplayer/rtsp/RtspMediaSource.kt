package androidx.media3.exoplayer.rtsp

import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import java.io.IOException
import javax.net.SocketFactory

/**
 * STAND-IN for media3's RTSP source (`androidx.media3:media3-exoplayer-rtsp`, which the registry
 * does not serve), compiled with the app; not the library. Its Factory takes the calls the app
 * makes; the source it builds has no RTSP client behind it: preparing it fails with an
 * IOException, which the player reports as its error.
 */
class RtspMediaSource private constructor(private val mediaItem: MediaItem) : BaseMediaSource() {

    class Factory {
        fun setSocketFactory(socketFactory: SocketFactory) = this
        fun setDebugLoggingEnabled(debugLoggingEnabled: Boolean) = this
        fun createMediaSource(mediaItem: MediaItem): MediaSource = RtspMediaSource(mediaItem)
    }

    override fun getMediaItem() = mediaItem
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) = Unit
    override fun maybeThrowSourceInfoRefreshError() = throw IOException("No RTSP client in this build")
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        throw IOException("No RTSP client in this build")

    override fun releasePeriod(mediaPeriod: MediaPeriod) = Unit
    override fun releaseSourceInternal() = Unit
}
