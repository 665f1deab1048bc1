/*
 * Holds the cancel-object core for one printer instance and exposes its state as a StateFlow tied
 * to the view model's scope.
 */
package de.norlevo.baseui.compose.controls.cancelobject

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.viewmodels.CancelObjectViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class CancelObjectControlsViewModel(instanceId: String) : ViewModelWithCore() {
    /**
     * The core is built for the instance id given by the factory and serves the composable's
     * cancel calls.
     */
    override val core = CancelObjectViewModelCore(instanceId)

    /**
     * Hidden until the core's first state.
     */
    val state: StateFlow<CancelObjectViewModelCore.State> = core.state.stateIn(
        scope = viewModelScope,
        started = SharingStarted.whileSubscribedOcto,
        initialValue = CancelObjectViewModelCore.State(false, CancelObjectViewModelCore.RenderParams.empty, emptyList()),
    )

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        // Used as the view model key, so each printer instance gets its own view model.
        val id = this::class.qualifiedName + "@" + instanceId
        // Always builds this view model, whatever modelClass asks for, so the unchecked cast holds
        // only when this class is requested.
        override fun <T : ViewModel> create(modelClass: Class<T>) = CancelObjectControlsViewModel(instanceId) as T
    }
}
