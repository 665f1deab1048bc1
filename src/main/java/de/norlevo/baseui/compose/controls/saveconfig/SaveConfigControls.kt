/*
 * Shows a card with a single save button while the core reports pending configuration changes, and
 * shows nothing otherwise. The composable gets its view model from a Factory keyed by the printer
 * id. It collects the core's state as a StateFlow and forwards the button tap to the core's
 * saveConfig. Errors from the core open a dialog whether or not the card is visible.
 */
package de.norlevo.baseui.compose.controls.saveconfig

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.controls.ControlsErrorDialog
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.viewmodels.SaveConfigControlsViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

/**
 * Klipper's configuration changes that wait for SAVE_CONFIG (e.g. a Z offset saved on the tune
 * screen), with the button that saves them. Hidden while nothing waits.
 */
@Composable
fun SaveConfigControls(editState: EditState) {
    // The factory id is the view model key: the Factory's qualified class name, "@", then the
    // printer id. Each printer therefore keeps its own view model.
    val factory = SaveConfigControlsViewModel.Factory(LocalOctoPrint.current.id)
    val viewModel = viewModel<SaveConfigControlsViewModel>(key = factory.id, factory = factory)
    val state by viewModel.state.collectAsState()
    // This sits before the early return, so the error dialog still shows once the pending flag
    // turns false and the card is hidden.
    ControlsErrorDialog(viewModel.core.errors)
    // Nothing is drawn while no change is pending.
    if (!state.saveConfigPending) return
    ControlsScaffold(title = stringResource(R.string.save_config___title), editState = editState, testTag = "save-config") {
        Text(text = stringResource(R.string.save_config___pending), style = OctoAppTheme.typography.base)
        OctoButton(text = stringResource(R.string.save_config___save), modifier = Modifier.testTag("save-config-button"), type = OctoButtonType.Secondary, small = true) {
            // Only the core's saveConfig is called here. The card disappears when the core's state
            // reports nothing pending again.
            viewModel.core.saveConfig()
        }
    }
}

class SaveConfigControlsViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = SaveConfigControlsViewModelCore(instanceId)
    /**
     * The flow starts as not pending, so the card stays hidden until the core first reports
     * waiting changes.
     */
    val state = core.state.stateIn(viewModelScope, SharingStarted.whileSubscribedOcto, SaveConfigControlsViewModelCore.State(saveConfigPending = false))

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        val id = this::class.qualifiedName + "@" + instanceId

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = SaveConfigControlsViewModel(instanceId) as T
    }
}
