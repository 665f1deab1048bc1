/*
 * Renders the G-code preview control for one printer instance by switching over the view model's
 * preview state. A remembered GcodePreviewScope routes the shared helper actions (retry, large
 * download, live sync, manual layer) to the view model's core. In the ready state the render
 * context is collected separately, so layer changes recompose the bed and legend without a new
 * preview state.
 */
package de.norlevo.baseui.compose.controls.gcodepreview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.controls.PrintBedData
import de.norlevo.baseui.compose.controls.PrintBedLayout
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.components.OctoErrorDisplay
import de.norlevo.baseui.compose.framework.helpers.asAnnotatedString
import de.norlevo.baseui.compose.framework.helpers.collectAsStateWhileActive
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.ext.composeErrorMessage
import de.norlevo.octoapp.base.models.GcodeRenderContext
import de.norlevo.octoapp.sharedcommon.ext.formatAsFileSize
import de.norlevo.octoapp.viewmodels.GcodePreviewControlsViewModelCore.State as PreviewState

/**
 * The G-code preview of the print: loading, a load error to retry, a large file to download on
 * request, or the bed with the layer being printed (or held) and its legend. Hidden while nothing
 * prints.
 */
@Composable
fun GcodePreviewControls(editState: EditState) {
    val factory = GcodePreviewControlsViewModel.Factory(LocalOctoPrint.current.id)
    val viewModel = viewModel<GcodePreviewControlsViewModel>(key = factory.id, factory = factory)
    // Starts as Hidden, so nothing shows until the first state arrives.
    val state by viewModel.state.collectAsStateWhileActive(initial = PreviewState.Hidden, key = "gcode-preview")
    // Remembered per view model, so the helpers get the same scope object across recompositions.
    val scope = remember(viewModel) {
        object : GcodePreviewScope {
            /**
             * Missing values fall back to the render context, then to defaults. For example, null,
             * null and a context at layer 4 with progress 0.3 give layer 4 and 0.3; with all three
             * null, the result is layer 0 and progress 1.
             */
            override fun setManualProgress(layerIndex: Int?, layerProgress: Float?, renderContext: GcodeRenderContext?) =
                viewModel.core.setManualProgress(layerIndex ?: renderContext?.layerIndex ?: 0, layerProgress ?: renderContext?.layerProgress ?: 1f)

            override fun onRetry() = viewModel.core.retry()
            override fun syncWithLive() = viewModel.core.syncWithLive()
            /**
             * Settings have no action in this control.
             */
            override fun showSettings() = Unit
            override fun onDownload() = viewModel.core.allowLargeDownloads()
        }
    }
    // A Hidden state leaves the function before the scaffold, title included.
    val current = state.takeUnless { it is PreviewState.Hidden } ?: return
    ControlsScaffold(title = stringResource(R.string.gcode_preview___title), editState = editState, testTag = "gcode-preview") {
        when (current) {
            is PreviewState.Loading -> Column(Modifier.testTag("gcode-preview-loading")) {
                // Progress becomes a whole percent by truncation: 0.428 shows as 42.
                Text(text = stringResource(R.string.gcode_preview___loading, (current.progress * 100).toInt()), style = OctoAppTheme.typography.base)
                LinearProgressIndicator(progress = { current.progress }, modifier = Modifier.fillMaxWidth())
            }

            is PreviewState.Error -> OctoErrorDisplay(
                title = current.exception.composeErrorMessage().asAnnotatedString(),
                text = null,
                actionButtonLabel = stringResource(R.string.connect_printer___retry),
                onActionButtonTapped = { errorRetryAction(scope)() },
                modifier = Modifier.testTag("gcode-preview-error"),
            )

            is PreviewState.LargeFileDownloadRequired -> Column {
                Text(text = stringResource(R.string.gcode_preview___large_file, current.downloadSize.formatAsFileSize()), style = OctoAppTheme.typography.base)
                // largeFileDownloadAction builds the click action from the scope, and the trailing
                // call runs it; the error state's retry works the same way through
                // errorRetryAction.
                OctoButton(text = stringResource(R.string.gcode_preview___download), small = true) { largeFileDownloadAction(scope)() }
            }

            is PreviewState.DataReady -> {
                // The render context's data is collected on its own, and the data lambda reads its
                // latest value, so the shown layer follows it.
                val context = current.renderContext.data.collectAsState()
                PrintBedLayout(
                    showLive = true,
                    data = { PrintBedData(current.printerProfile, current.isTrackingLive, context.value, current.printBed, current.settings) },
                    modifier = Modifier.height(200.dp),
                ) { modifier -> Legend(current, context, scope, modifier) }
            }

            // Unreachable after the early return; listed so the when covers every state.
            PreviewState.Hidden -> Unit
        }
    }
}

/**
 * Legend beside the bed: the layer line, warnings for exceeding the print area and for unsupported
 * G-code, and the button that switches between following the print and holding a layer.
 */
@Composable
private fun Legend(state: PreviewState.DataReady, context: State<GcodeRenderContext>, scope: GcodePreviewScope, modifier: Modifier) = Column(modifier) {
    val layer = context.value
    // The layer display maps the layer index and the layer count to the numbers shown.
    Text(
        text = stringResource(R.string.gcode_preview___layer, state.layerDisplay.layerNumber(layer.layerIndex), state.layerDisplay.lastLayerNumber(layer.layerCount)),
        style = OctoAppTheme.typography.base,
        modifier = Modifier.testTag("gcode-preview-layer"),
    )
    if (state.exceedsPrintArea) Text(text = stringResource(R.string.gcode_preview___exceeds_print_area), style = OctoAppTheme.typography.labelSmall)
    if (state.unsupportedGcode) Text(text = stringResource(R.string.gcode_preview___unsupported_gcode), style = OctoAppTheme.typography.labelSmall)
    // manual matches the label: while tracking live, the button reads hold layer and passes manual
    // as true; otherwise it reads follow print and passes false.
    OctoButton(
        text = stringResource(if (state.isTrackingLive) R.string.gcode_preview___hold_layer else R.string.gcode_preview___follow_print),
        type = OctoButtonType.Secondary,
        small = true,
        modifier = Modifier.testTag("gcode-preview-sync"),
    ) { syncControlButtonsProgress(manual = state.isTrackingLive, scope = scope, renderContext = context) }
}
