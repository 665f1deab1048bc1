/*
 * Lays out a print bed preview as a row: a G-code render canvas takes 55% of the width and a
 * caller-supplied legend takes the rest, with a live badge in the top-end corner and an optional
 * bottom-end decoration. PrintBedLayout owns the live flag and passes GcodeControlsReadyRender a
 * setter for it. Each time the canvas asks for render parameters, the setter turns the badge on
 * only when both showLive and the data's isTrackingLive are true, and a job running
 * dataReadyLiveReset(live) is restarted. A missing printer profile falls back to the profile of
 * the hidden bed mesh state.
 */
package de.norlevo.baseui.compose.controls

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import de.norlevo.baseui.compose.controls.gcodepreview.dataReadyLiveReset
import de.norlevo.baseui.compose.framework.components.OctoLiveBadge
import de.norlevo.baseui.compose.framework.helpers.GcodeRenderCanvas
import de.norlevo.baseui.compose.framework.helpers.rememberValue
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.R
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.gcode.GcodeRenderer
import de.norlevo.octoapp.base.models.GcodeRenderContext
import de.norlevo.octoapp.engine.models.printer.PrinterProfile
import de.norlevo.octoapp.viewmodels.BedMeshControlsViewModelCore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * data is a lambda, not a value, so each render reads it fresh rather than when this composable
 * recomposes.
 */
@Composable
fun PrintBedLayout(
    showLive: Boolean,
    data: () -> PrintBedData,
    modifier: Modifier = Modifier,
    bottomEndDecoration: (@Composable () -> Unit)? = null,
    legend: @Composable (modifier: Modifier) -> Unit
) {
    // In a Box, later children draw on top, so the Row is drawn above the badge and the decoration
    // where they overlap.
    Box(
        modifier = modifier.fillMaxHeight(),
        contentAlignment = Alignment.Center,
    ) {
        // Starts off; only updateLive below and its reset change it, from inside the render lambda.
        val live = remember { mutableStateOf(false) }
        OctoLiveBadge(live = live.value, modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(OctoAppTheme.dimens.margin1))
        bottomEndDecoration?.let {
            Box(modifier = Modifier.align(Alignment.BottomEnd), contentAlignment = Alignment.TopStart) {
                it()
            }
        }

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            val renderWeight = 0.55f
            // Keyed on showLive so a changed flag yields a new lambda, which also re-keys
            // renderParams below. For example, showLive false with isTrackingLive true gives
            // false.
            val updateLive = remember(showLive) { { show: Boolean -> live.value = show && showLive } }
            // live is passed as well so the reset job can clear the badge without going through
            // updateLive.
            GcodeControlsReadyRender(modifier = Modifier.weight(renderWeight), data = data, updateLive = updateLive, live = live)
            legend(Modifier.weight(1 - renderWeight))
        }
    }
}

@Composable
private fun GcodeControlsReadyRender(
    modifier: Modifier = Modifier,
    data: () -> PrintBedData,
    updateLive: (live: Boolean) -> Unit,
    live: MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Read once: the unkeyed remember below picks the flow on first composition only.
    val isPreview = OctoAppTheme.isPreview()
    // Remember the flow to not create a new one per recomposition
    val previewFlow = remember {
        // In previews both the flow and the initial value are false, so rendering is never async
        // there.
        if (isPreview) flowOf(false)
        else SharedBaseInjector.get().preferences.updatedFlow.map { it.asyncGcodeRender }
    }
    // Outside previews async rendering is assumed on until the preferences flow emits.
    val asyncRender by previewFlow.collectAsState(initial = !isPreview)
    val canvasPadding = OctoAppTheme.dimens.margin2
    // Holds the latest reset job so each render can cancel the previous one, leaving at most one
    // pending.
    val liveTrackingJob = rememberValue<Job?>(null)
    val aspectRatio by remember {
        derivedStateOf {
            // With no profile the canvas is square. Otherwise width over depth applies: a 300 ×
            // 200 mm bed gives 1.5.
            val volume = data().printerProfile?.volume ?: return@derivedStateOf 1f
            volume.width.toFloat() / volume.depth.toFloat()
        }
    }
    // renderParams is rebuilt whenever any of its remember keys change.
    GcodeRenderCanvas(
        modifier = modifier
            .aspectRatio(aspectRatio)
            .fillMaxHeight(),
        false,
        contentPadding = PaddingValues(canvasPadding),
        asyncRender = asyncRender,
        renderParams = remember(data, updateLive, live, liveTrackingJob, scope, context) {
            {
                // data() is read once per render, so every parameter below comes from the same
                // snapshot. This shadows the lambda.
                val data = data()

                // Indicate live status
                updateLive(data.isTrackingLive)

                // If we are getting data, reset timer to kill bubble early if no new data comes in
                liveTrackingJob.value?.cancel()
                // The scope belongs to this composition, so a pending reset is cancelled when the
                // canvas leaves the screen.
                liveTrackingJob.value = scope.launch { dataReadyLiveReset(live) }

                // With no render context the bed shows empty
                GcodeRenderer.RenderParams(
                    context = data.renderContext ?: GcodeRenderContext.empty,
                    printBed = data.printBed,
                    bedWidthMm = (data.printerProfile?.volume ?: BedMeshControlsViewModelCore.State.Hidden.printerProfile.volume).width,
                    bedDepthMm = (data.printerProfile?.volume ?: BedMeshControlsViewModelCore.State.Hidden.printerProfile.volume).depth,
                    printHeadSizePx = context.resources.getDimension(R.dimen.gcode_render_view_print_head_size),
                    nozzleDiameterMm = (data.printerProfile ?: BedMeshControlsViewModelCore.State.Hidden.printerProfile).estimatedNozzleDiameter,
                    centerOrigin = (data.printerProfile?.volume?.origin ?: BedMeshControlsViewModelCore.State.Hidden.printerProfile.volume.origin) == PrinterProfile.Origin.Center,
                    quality = data.settings.quality,
                )
            }
        },
        nativeOverlay = remember(data) { { data().plugin?.invoke(it) } },
    )
}
