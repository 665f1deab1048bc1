/*
 * Shows Octolapse dialogs for the current printer, driven by the core's state: a message, an
 * indeterminate loading dialog, or a snapshot plan preview. The preview's accept and decline
 * buttons call the core. Each state object carries a handled flag: visibility starts from that
 * flag, and a dismiss sets it and hides the dialog, so the same state is not shown again. Core
 * errors use their own dialog, independent of the state dialog. The plan preview draws the bed
 * through the state's renderer one layer at a time, and a slider picks the layer.
 */
package de.norlevo.baseui.compose.controls.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.controls.ControlsErrorDialog
import de.norlevo.baseui.compose.framework.components.OctoDialog
import de.norlevo.baseui.compose.framework.helpers.GcodeRenderCanvas
import de.norlevo.baseui.compose.framework.helpers.asAnnotatedString
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.gcode.GcodeRenderer
import de.norlevo.octoapp.base.models.GcodeRenderContext
import de.norlevo.octoapp.engine.models.printer.PrinterProfile
import de.norlevo.octoapp.viewmodels.OctolapseSupportViewModelCore
import de.norlevo.octoapp.viewmodels.OctolapseSupportViewModelCore.State
import kotlin.math.roundToInt

/**
 * Octolapse on an OctoPrint, over the controls: its message, the file being analysed, and the
 * snapshot plan drawn on the bed layer by layer, accepted (the print runs) or declined. Each state
 * shows until dismissed, and then not again.
 */
@Composable
fun OctolapseSupport() {
    val factory = OctolapseSupportViewModel.Factory(LocalOctoPrint.current.id)
    val viewModel = viewModel<OctolapseSupportViewModel>(key = factory.id, factory = factory)
    // Idle is the value until the core's flow first emits.
    val state by viewModel.core.state.collectAsState(State.Idle)
    // This is re-created for each new state object, so a fresh state shows unless it is already
    // handled. The handled flag lives on the state itself, so it outlasts this remembered value.
    val shown = remember(state) { mutableStateOf(!state.handled) }
    // The flag is written to the state first, so a later recomposition with the same state still
    // reads it as handled; the local flag hides the dialog at once.
    val dismiss = { state.handled = true; shown.value = false }
    // This sits before the early return, so errors still show while no state dialog is visible.
    ControlsErrorDialog(viewModel.core.errors)
    if (!shown.value) return
    // Binding the state to s lets the smart casts below hold for this one snapshot of it.
    when (val s = state) {
        // Idle shows nothing.
        State.Idle -> Unit
        is State.ShowMessage -> OctoDialog(title = s.title, message = s.message.asAnnotatedString(), onDismissRequest = dismiss)
        is State.Loading -> OctoDialog(
            title = null,
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)) {
                    Text(text = s.title, style = OctoAppTheme.typography.base)
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            },
            positiveButton = stringResource(android.R.string.ok),
            negativeButton = null,
            onPositive = {},
            onNegative = {},
            onDismissRequest = dismiss,
        )
        is State.SnapshotPlanPreview -> OctoDialog(
            title = stringResource(R.string.octolapse___snapshot_plan___title),
            content = { SnapshotPlan(s) },
            positiveButton = stringResource(R.string.octolapse___snapshot_plan___accept),
            negativeButton = stringResource(R.string.octolapse___snapshot_plan___decline),
            onPositive = { viewModel.core.acceptSnapshotPlan() },
            onNegative = { viewModel.core.declineSnapshotPlan() },
            onDismissRequest = dismiss,
        )
    }
}

/**
 * Lays out the plan canvas with the bed's aspect ratio, e.g. a 250 by 200 mm bed gives 1.25. The
 * overlay lambda is remembered per state and layer, so each slider move yields a new lambda that
 * sets the renderer's layer before rendering.
 */
@Composable
private fun SnapshotPlan(state: State.SnapshotPlanPreview) = Column(verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)) {
    val context = LocalContext.current
    // A new preview state resets the view to the first layer.
    var layer by remember(state) { mutableIntStateOf(0) }
    GcodeRenderCanvas(
        modifier = Modifier.fillMaxWidth().aspectRatio(state.printBedWidthMm / state.printBedHeightMm).testTag("octolapse-plan"),
        renderParams = {
            GcodeRenderer.RenderParams(
                context = GcodeRenderContext.empty,
                printBed = state.printBed,
                bedWidthMm = state.printBedWidthMm,
                bedDepthMm = state.printBedHeightMm,
                printHeadSizePx = context.resources.getDimension(R.dimen.gcode_render_view_print_head_size),
                nozzleDiameterMm = PrinterProfile().estimatedNozzleDiameter,
                centerOrigin = state.originInCenter,
                quality = state.settings.quality,
            )
        },
        nativeOverlay = remember(state, layer) { { state.renderer.layer = layer; state.renderer.render(it) } },
    )
    // With one layer there is nothing to choose, so neither the label nor the slider appears.
    if (state.layerCount > 1) {
        // The layer is shown one-based: index 0 reads as layer 1 of layerCount.
        Text(text = stringResource(R.string.gcode_preview___layer, layer + 1, state.layerCount), style = OctoAppTheme.typography.base)
        // steps counts the stops between the two ends, so layerCount - 2 gives one stop per layer.
        // For 5 layers, the range 0..4 with 3 inner steps stops at 0, 1, 2, 3 and 4. roundToInt
        // keeps the index whole.
        Slider(
            value = layer.toFloat(),
            onValueChange = { layer = it.roundToInt() },
            valueRange = 0f..(state.layerCount - 1f),
            steps = state.layerCount - 2,
        )
    }
}

class OctolapseSupportViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = OctolapseSupportViewModelCore(instanceId)

    /**
     * The id serves as the view model key, so each printer instance gets its own view model.
     */
    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        val id = this::class.qualifiedName + "@" + instanceId

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = OctolapseSupportViewModel(instanceId) as T
    }
}
