package de.norlevo.baseui.compose.controls.movetool

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.viewmodels.MoveControlsViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MoveToolControlsViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = MoveControlsViewModelCore(instanceId)

    /**
     * Null until the printer's first status arrives.
     */
    val state: StateFlow<MoveControlsViewModelCore.State?> = core.state.stateIn(
        scope = viewModelScope,
        started = SharingStarted.whileSubscribedOcto,
        initialValue = null,
    )

    fun jog(axis: MoveControlsViewModelCore.Axis, direction: MoveControlsViewModelCore.Direction, distance: Float) {
        viewModelScope.launch { core.jog(axis, direction, distance) }
    }

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        // Used as the view model key, so each printer instance gets its own view model.
        val id = this::class.qualifiedName + "@" + instanceId
        override fun <T : ViewModel> create(modelClass: Class<T>) = MoveToolControlsViewModel(instanceId) as T
    }
}
