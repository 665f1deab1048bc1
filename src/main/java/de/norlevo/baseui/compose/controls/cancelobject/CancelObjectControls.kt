/*
 * Shows the print's objects for cancelling over a drawing of the bed. The state comes from a view
 * model for each instance: its render params give the bed size and origin, and its object list
 * feeds both the overlay plugin and the rows of labels and buttons. A cancel tap goes straight to
 * the core with the object's id. The row changes only when a new state marks the object cancelled.
 */
package de.norlevo.baseui.compose.controls.cancelobject

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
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
import de.norlevo.baseui.compose.framework.helpers.collectAsStateWhileActive
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.data.models.GcodePreviewSettings
import de.norlevo.octoapp.engine.models.printer.PrinterProfile
import de.norlevo.octoapp.viewmodels.helper.cancelobject.CancelObjectGcodeRendererPlugin

/**
 * The objects of the print on the bed, each with a button to cancel it; cancelled ones show as
 * such. Hidden while the printer reports no print objects.
 */
@Composable
fun CancelObjectControls(editState: EditState) {
    val factory = CancelObjectControlsViewModel.Factory(LocalOctoPrint.current.id)
    val viewModel = viewModel<CancelObjectControlsViewModel>(key = factory.id, factory = factory)
    // Starts from the flow's current value, so a state the view model already holds shows at once.
    val state by viewModel.state.collectAsStateWhileActive(initial = viewModel.state.value, key = "cancel-object")
    // Returns before the scaffold, so the title is not shown either.
    if (!state.visible) return
    val params = state.renderParams
    // Rebuilt only when the params change; centerOrigin picks a centered origin, otherwise lower
    // left, with the bed's width and depth.
    val profile = remember(params) {
        val origin = if (params.centerOrigin) PrinterProfile.Origin.Center else PrinterProfile.Origin.LowerLeft
        PrinterProfile(volume = PrinterProfile.Volume(depth = params.printBedDepth, width = params.printBedWidth, origin = origin))
    }
    // A new plugin for each object list, so the overlay is drawn from the latest list.
    val plugin = remember(state.objects) { CancelObjectGcodeRendererPlugin(state.objects) }
    ControlsScaffold(title = stringResource(R.string.cancel_object___title), editState = editState, testTag = "cancel-object") {
        // With live display off and no render context, the bed is drawn empty except for the
        // overlay from the plugin's render.
        PrintBedLayout(
            showLive = false,
            data = { PrintBedData(profile, false, null, params.printBed, GcodePreviewSettings(), plugin::render) },
            modifier = Modifier.height(200.dp),
        ) { modifier ->
            Column(modifier, verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)) {
                state.objects.forEach { printObject ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = printObject.label, style = OctoAppTheme.typography.base, modifier = Modifier.weight(1f))
                        // A cancelled object gets a label instead of a button, so it cannot be
                        // cancelled twice from here.
                        if (printObject.cancelled) {
                            Text(
                                text = stringResource(R.string.cancel_object___cancelled),
                                style = OctoAppTheme.typography.labelSmall,
                                modifier = Modifier.testTag("cancel-object-cancelled:${printObject.objectId}"),
                            )
                        } else {
                            // The tag carries the object id, so each row's button can be found on
                            // its own.
                            OctoButton(
                                text = stringResource(R.string.cancel_object___cancel),
                                type = OctoButtonType.Secondary,
                                small = true,
                                modifier = Modifier.testTag("cancel-object:${printObject.objectId}"),
                            ) { viewModel.core.cancelObject(printObject.objectId) }
                        }
                    }
                }
            }
        }
    }
}
