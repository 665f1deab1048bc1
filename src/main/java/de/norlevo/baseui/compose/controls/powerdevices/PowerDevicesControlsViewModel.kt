/*
 * Wraps a PowerDevicesControlsViewModelCore for one instance id in an Android ViewModel and
 * republishes the core's state flow for the UI. A nested factory builds the model for that id.
 */
package de.norlevo.baseui.compose.controls.powerdevices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.viewmodels.PowerDevicesControlsViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class PowerDevicesControlsViewModel(private val instanceId: String) : ViewModelWithCore() {
    override val core = PowerDevicesControlsViewModelCore(instanceId)

    /**
     * Starts with an empty device list until the core emits, and is shared in viewModelScope under
     * the whileSubscribedOcto policy.
     */
    val state: StateFlow<PowerDevicesControlsViewModelCore.State> = core.state.stateIn(
        scope = viewModelScope,
        started = SharingStarted.whileSubscribedOcto,
        initialValue = PowerDevicesControlsViewModelCore.State(listOf()),
    )

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        // Joins the factory's qualified class name and the instance id, e.g. "…Factory@abc" for id
        // abc, so each instance id gets a different key.
        val id = this::class.qualifiedName + "@" + instanceId
        override fun <T : ViewModel> create(modelClass: Class<T>) = PowerDevicesControlsViewModel(instanceId) as T
    }
}
