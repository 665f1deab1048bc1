/*
 * Wraps the shared quick-print core in an Android view model and exposes its state as a StateFlow.
 * The nested Factory builds one instance per printer id.
 */
package de.norlevo.baseui.compose.controls.quickprint

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.viewmodels.QuickPrintControlsViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class QuickPrintControlsViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = QuickPrintControlsViewModelCore(instanceId)

    /**
     * Holds FlowState.Loading until the core's flow emits. Collection runs in viewModelScope, so
     * it ends when the view model is cleared.
     */
    val state: StateFlow<FlowState<QuickPrintControlsViewModelCore.State>> = core.state.stateIn(
        scope = viewModelScope,
        started = SharingStarted.whileSubscribedOcto,
        initialValue = FlowState.Loading(),
    )

    fun reload() = core.reload()

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        // Used as the view model key, so each printer instance gets its own view model.
        val id = this::class.qualifiedName + "@" + instanceId

        // The requested class is ignored and this view model is always built, which is why the
        // cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = QuickPrintControlsViewModel(instanceId) as T
    }
}
