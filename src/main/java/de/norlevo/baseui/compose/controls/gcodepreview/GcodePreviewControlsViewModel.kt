/*
 * Exposes the G-code preview controls' state for one printer instance by wrapping a
 * GcodePreviewControlsViewModelCore built for that instance id. The core's state is shared as a
 * StateFlow kept in the view model's scope, and the nested Factory supplies both the view model
 * and the key it is stored under.
 */
package de.norlevo.baseui.compose.controls.gcodepreview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.viewmodels.GcodePreviewControlsViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class GcodePreviewControlsViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = GcodePreviewControlsViewModelCore(instanceId)

    /**
     * Until the core emits, collectors see Hidden, so the preview starts out not shown.
     */
    val state: StateFlow<GcodePreviewControlsViewModelCore.State> = core.state.stateIn(
        scope = viewModelScope,
        started = SharingStarted.whileSubscribedOcto,
        initialValue = GcodePreviewControlsViewModelCore.State.Hidden,
    )

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        // Combines the factory's class name with the instance id, so two printers get different
        // keys and thus separate view models.
        val id = this::class.qualifiedName + "@" + instanceId
        override fun <T : ViewModel> create(modelClass: Class<T>) = GcodePreviewControlsViewModel(instanceId) as T
    }
}
