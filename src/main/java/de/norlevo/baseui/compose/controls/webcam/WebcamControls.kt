/*
 * Shows the printer's selected webcam as MJPEG frames or a video player, with error, loading and
 * feature-unavailable states in between. The state is collected only while the screen is active
 * and comes from the view model's core. The same core supplies the aspect ratio, scale type, retry
 * and webcam switching. Video playback follows the lifecycle through an observer. The frame view
 * and the video view share one modifier that mirrors and rotates them.
 */
package de.norlevo.baseui.compose.controls.webcam

import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.components.OctoErrorDisplay
import de.norlevo.baseui.compose.framework.helpers.asAnnotatedString
import de.norlevo.baseui.compose.framework.helpers.collectAsStateWhileActive
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.data.models.ScaleType
import de.norlevo.octoapp.base.ext.composeErrorMessage
import de.norlevo.octoapp.viewmodels.WebcamControlsViewModelCore.State

/**
 * The printer's active webcam: its frames or video, flipped and rotated as set, while loading a
 * note, an error (with retry where retrying helps), or the premium feature it needs. The action
 * beside the title switches to the next webcam. Hidden while the printer has no webcam.
 */
@Composable
fun WebcamControls(editState: EditState) {
    val factory = WebcamControlsViewModel.Factory(LocalOctoPrint.current.id)
    // The view model is keyed by the factory id, so each printer has its own.
    val viewModel = viewModel<WebcamControlsViewModel>(key = factory.id, factory = factory)
    // Collected only while the screen is started: leaving it closes the stream
    val state = viewModel.state.collectAsStateWhileActive(initial = viewModel.state.value, key = "webcam").value
    // A loading state that reports zero webcams means there is nothing to show, so the card is
    // hidden.
    if (state is State.Loading && state.webcamCount == 0) return
    val helper = viewModel.core.settingsHelper
    // The helper's initial ratio is computed once per helper and is used until the configured
    // ratio flow emits.
    val aspectRatio by helper.configAspectRatio.collectAsState(initial = remember(helper) { helper.getInitialAspectRatio() })
    // The scale type for the inline view is read once per helper, with Fit as the default.
    val scaleType = remember(helper) { helper.getScaleType(isFullscreen = false, default = ScaleType.Fit) }
    // This is built once from the theme's typography on first composition.
    val typography = remember { InvertedOctoAppTypography(OctoAppTheme.typography) }
    ControlsScaffold(
        title = state.name ?: stringResource(R.string.webcam___title),
        editState = editState,
        testTag = "webcam",
        actionIcon = R.drawable.ic_round_videocam_24.takeIf { state.webcamCount > 1 },
        actionDescription = stringResource(R.string.webcam___next),
        onAction = { viewModel.core.nextWebcam(state.webcamCount) },
    ) {
        if (state is State.Error) {
            OctoErrorDisplay(
                title = state.error.composeErrorMessage().asAnnotatedString(),
                text = null,
                modifier = Modifier.fillMaxWidth().testTag("webcam-error"),
                actionButtonLabel = stringResource(R.string.connect_printer___retry).takeIf { state.canRetry },
                onActionButtonTapped = { viewModel.core.retry() },
            )
            // This leaves only the content lambda, so the error replaces the black frame box.
            return@ControlsScaffold
        }

        // The box keeps the aspect ratio and a black background whatever the stream state is.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(aspectRatio).clip(RoundedCornerShape(OctoAppTheme.dimens.margin1)).background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            when (state) {
                is State.MjpegReady -> {
                    // Each new frame recomposes the image. remember converts the bitmap only once
                    // per frame.
                    val frame by state.frames.data.collectAsState()
                    Image(
                        bitmap = remember(frame) { frame.bitmap.asImageBitmap() },
                        contentDescription = state.name,
                        contentScale = if (scaleType == ScaleType.Fill) ContentScale.Crop else ContentScale.Fit,
                        modifier = Modifier.transformed(state.flipH, state.flipV, state.rotate90).testTag("webcam-frame"),
                    )
                }

                is State.VideoReady -> {
                    // The video pauses while the screen is stopped
                    val lifecycle = LocalLifecycleOwner.current.lifecycle
                    // Keying on the lifecycle and the player re-attaches the observer whenever
                    // either changes.
                    DisposableEffect(lifecycle, state.player) {
                        val observer = LifecycleEventObserver { _, event ->
                            if (event == Lifecycle.Event.ON_STOP) state.player.pause()
                            if (event == Lifecycle.Event.ON_START) state.player.play()
                        }
                        lifecycle.addObserver(observer)
                        // This value is handed back as the effect's result when it is disposed.
                        WebcamObserverDisposable(lifecycle, observer)
                    }
                    AndroidView(
                        factory = { TextureView(it) },
                        update = { state.player.setVideoTextureView(it) },
                        modifier = Modifier.transformed(state.flipH, state.flipV, state.rotate90).testTag("webcam-video"),
                    )
                }

                is State.FeatureNotAvailable -> Text(
                    text = stringResource(R.string.webcam___feature_not_available, state.feature),
                    style = typography.base,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(OctoAppTheme.dimens.margin2).testTag("webcam-feature-not-available"),
                )

                else -> Text(text = stringResource(R.string.webcam___loading), style = typography.base, modifier = Modifier.testTag("webcam-loading"))
            }
        }
    }
}

/**
 * The view fills the box before transforming. graphicsLayer changes only the drawing, so the
 * layout size stays that of the box.
 */
private fun Modifier.transformed(flipH: Boolean, flipV: Boolean, rotate90: Boolean) = fillMaxSize().graphicsLayer {
    // A scale of -1 mirrors the content around its center. flipH mirrors it left to right and
    // flipV top to bottom.
    scaleX = if (flipH) -1f else 1f
    scaleY = if (flipV) -1f else 1f
    // rotate90 turns the picture a quarter turn clockwise.
    rotationZ = if (rotate90) 90f else 0f
}
