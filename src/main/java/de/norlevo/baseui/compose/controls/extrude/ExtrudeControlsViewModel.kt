/*
 * Holds the extrude core for one printer instance and exposes its state as a StateFlow in the view
 * model's scope.
 */
package de.norlevo.baseui.compose.controls.extrude

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.viewmodels.ExtrudeControlsViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class ExtrudeControlsViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = ExtrudeControlsViewModelCore(instanceId)

    /**
     * Until the core emits, the state is invisible with no shortcuts, so the controls show
     * nothing.
     */
    val state: StateFlow<ExtrudeControlsViewModelCore.State> = core.state.stateIn(
        scope = viewModelScope,
        started = SharingStarted.whileSubscribedOcto,
        initialValue = ExtrudeControlsViewModelCore.State(visible = false, shortcuts = emptyList()),
    )

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        // Used as the view model key, so each printer instance gets its own view model.
        val id = this::class.qualifiedName + "@" + instanceId
        // create ignores modelClass and always returns this view model; the cast is right only
        // when this class is requested.
        override fun <T : ViewModel> create(modelClass: Class<T>) = ExtrudeControlsViewModel(instanceId) as T
    }
}
