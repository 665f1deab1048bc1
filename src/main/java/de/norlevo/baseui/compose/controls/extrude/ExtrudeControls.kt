/*
 * Shows extrude shortcuts for one printer instance. Each shortcut button extrudes its length
 * through the core. The other button opens the enter-value dialog with one numeric field and
 * extrudes the parsed result. Errors from the core are shown in a dialog.
 */
package de.norlevo.baseui.compose.controls.extrude

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.common.enter_value.EnterValueFragment
import de.norlevo.baseui.compose.controls.ControlsErrorDialog
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.components.EnterValueDialogInputConfig
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.sharedcommon.ext.format
import de.norlevo.octoapp.sharedcommon.utils.getString

/**
 * Extrudes one of the recent lengths, or a length typed in the enter-value dialog.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExtrudeControls(editState: EditState) {
    val factory = ExtrudeControlsViewModel.Factory(LocalOctoPrint.current.id)
    // Keyed by the factory id, so each printer gets its own view model.
    val vm = viewModel<ExtrudeControlsViewModel>(key = factory.id, factory = factory)
    val state by vm.state.collectAsState()
    // Placed before the visibility check, so errors are still collected and shown while the
    // controls are hidden.
    ControlsErrorDialog(vm.core.errors)
    if (!state.visible) return

    // The strings are read here because stringResource only works in composition, not inside the
    // click lambda that uses confirm and hint.
    val title = stringResource(R.string.widget_extrude)
    val confirm = stringResource(R.string.widget_extrude___extrude)
    val hint = stringResource(R.string.widget_extrude___length_hint)
    ControlsScaffold(title = title, editState = editState, testTag = "extrude") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)) {
            // One button per shortcut length, in the state's order; FlowRow wraps them onto a new
            // line when a row is full.
            state.shortcuts.forEach { length ->
                OctoButton(
                    text = stringResource(R.string.widget_extrude___length, length.format()),
                    small = true,
                    type = OctoButtonType.Secondary,
                    onClick = { vm.core.extrude(length) },
                )
            }
            // The dialog refuses any text that toMm cannot parse. After confirming, the single
            // value is parsed again and extruded; if the dialog returns null, nothing is extruded.
            OctoButton(
                text = stringResource(R.string.widget_extrude___other),
                small = true,
                modifier = Modifier.testTag("extrude-other"),
                onClick = {
                    val input = EnterValueDialogInputConfig(
                        value = "",
                        hint = hint,
                        validator = { if (it.toMm() == null) getString("error_please_enter_a_value") else null },
                        label = hint,
                        keyboardType = InputMenuItem.KeyboardType.NumbersNegative,
                    )
                    EnterValueFragment.requestEnterValues(title, confirm, listOf(input))?.single()?.toMm()?.let { vm.core.extrude(it) }
                },
            )
        }
    }
}

/**
 * A comma counts as a decimal point: "2,5" gives 2.5, "-3" gives -3.0, and "abc" gives null.
 */
private fun String.toMm() = replace(",", ".").toFloatOrNull()
