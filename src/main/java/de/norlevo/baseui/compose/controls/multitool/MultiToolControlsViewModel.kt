package de.norlevo.baseui.compose.controls.multitool

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.base.utils.appScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The tools are the extruders of the printer's profile. No printer reports its active tool, so
 * the active one is the one chosen last here; choosing a tool selects its extruder on the printer,
 * "off" sends nothing.
 */
class MultiToolControlsViewModel(private val instanceId: String) : ViewModel() {

    private val graph = SharedBaseInjector.get()
    private val activeToolIndex = MutableStateFlow<Int?>(null)

    val state: StateFlow<State> = combine(graph.printerConfigRepository.instanceInformationFlow(instanceId), activeToolIndex) { config, active ->
        State(activeToolIndex = active, toolCount = config?.activeProfile?.extruders?.size ?: 0)
    }.stateIn(viewModelScope, SharingStarted.whileSubscribedOcto, State(activeToolIndex = null, toolCount = 0))

    fun activateTool(toolIndex: Int?) {
        activeToolIndex.value = toolIndex
        val component = toolIndex?.let { graph.printerConfigRepository[instanceId]?.activeProfile?.extruders?.getOrNull(it)?.componentName } ?: return
        appScope.launch { graph.printerEngineProvider.printer(instanceId).printerApi.selectExtruder(component) }
    }

    data class State(val activeToolIndex: Int?, val toolCount: Int)

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        // Used as the view model key, so each printer instance gets its own view model.
        val id = this::class.qualifiedName + "@" + instanceId
        override fun <T : ViewModel> create(modelClass: Class<T>) = MultiToolControlsViewModel(instanceId) as T
    }
}
