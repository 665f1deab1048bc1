/*
 * Shows the current printer's Klipper console errors as a dialog. A view model for each printer
 * instance shares the core's state stream, and the composable copies every emission into local
 * state. Each new emission replaces the error on screen. Dismissing only clears that local state,
 * so the next emission shows the dialog again.
 */
package de.norlevo.baseui.compose.controls.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoDialog
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.viewmodels.KlipperConsoleErrorViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn

/**
 * The errors a Klipper printer writes to its console while the controls show, the latest until
 * dismissed.
 */
@Composable
fun KlipperConsoleErrors() {
    // The factory depends only on the instance id, so recomposing for the same printer finds the
    // same view model, and another printer gets its own.
    val factory = KlipperConsoleErrorViewModel.Factory(LocalOctoPrint.current.id)
    val viewModel = viewModel<KlipperConsoleErrorViewModel>(key = factory.id, factory = factory)
    val error = remember { mutableStateOf<KlipperConsoleErrorViewModelCore.ConsoleError?>(null) }
    // This restarts only when the view model instance changes. Collection lasts while this
    // composable is in the composition, and that keeps the shared flow subscribed.
    LaunchedEffect(viewModel) { viewModel.errors.collect { error.value = it } }
    // A null value, from the start or after a dismiss, shows no dialog at all.
    error.value?.let { OctoDialog(title = stringResource(R.string.klipper_console_error___title), message = it.text) { error.value = null } }
}

class KlipperConsoleErrorViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = KlipperConsoleErrorViewModelCore(instanceId)

    // The printer's lines are sifted here; only its errors reach the composition
    val errors = core.state.shareIn(viewModelScope, SharingStarted.whileSubscribedOcto)

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        val id = this::class.qualifiedName + "@" + instanceId

        // The requested class is not checked: this factory always builds a
        // KlipperConsoleErrorViewModel, which is the type the viewModel call above asks for.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = KlipperConsoleErrorViewModel(instanceId) as T
    }
}
