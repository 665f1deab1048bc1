/*
 * Shows a media3 PlayerView inside Compose that plays the given URI and resumes where it stopped.
 * The factory gives each view its own ExoPlayer, onRelease saves that player's position and
 * releases it, and update loads the item again and seeks to the saved value.
 */
package de.norlevo.baseui.compose.framework.components

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

@Composable
fun OctoVideoPlayer(
    videoUri: Uri,
    modifier: Modifier = Modifier
) {
    // Playback position, kept across view release so playback resumes where it stopped
    val timePlayed = rememberSaveable(videoUri) { mutableStateOf(0L) }
    AndroidView(
        modifier = modifier,
        factory = {
            PlayerView(it).apply {
                this.player = ExoPlayer.Builder(context).build()
            }
        },
        onReset = {},
        onRelease = { view ->
            val player = view.player
            timePlayed.value = player?.currentPosition ?: 0
            player?.release()
        },
        update = { view ->
            view.player?.apply {
                playWhenReady = true
                setMediaItem(MediaItem.fromUri(videoUri))
                prepare()
                // Seeking after prepare restores the position saved on release; a new videoUri
                // resets the keyed saveable state, so that video starts at 0.
                seekTo(timePlayed.value)
            }
            view.showController()
        }
    )
}
