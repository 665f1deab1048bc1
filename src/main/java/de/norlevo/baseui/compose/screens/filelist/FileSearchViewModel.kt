/*
 * Wraps FileSearchViewModelCore for one instance: search passes each term to the core, and results
 * arrive through state. That flow is the core's state, shared in viewModelScope under
 * whileSubscribedOcto, and it starts as Loading until the core emits.
 */
package de.norlevo.baseui.compose.screens.filelist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.viewmodels.FileSearchViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class FileSearchViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = FileSearchViewModelCore(instanceId)

    val state: StateFlow<FlowState<FileSearchViewModelCore.SearchResult>> = core.state.stateIn(
        scope = viewModelScope,
        started = SharingStarted.whileSubscribedOcto,
        initialValue = FlowState.Loading(),
    )

    fun search(term: String) = core.search(term)

    /**
     * Always builds a FileSearchViewModel for its instanceId, whatever modelClass asks for.
     */
    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = FileSearchViewModel(instanceId) as T
    }
}
