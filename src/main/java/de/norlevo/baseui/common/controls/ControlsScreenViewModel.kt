/*
 * Exposes the active printer's connection state and current message as flows shared in the view
 * model scope, and runs the print actions. Each action reads the active instance id only when it
 * runs. Actions launch in the app scope, so they are not cancelled along with the view model. The
 * caller neither waits for an action nor gets its result.
 */
package de.norlevo.baseui.common.controls

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.base.usecase.CancelPrintJobUseCase
import de.norlevo.octoapp.base.usecase.EmergencyStopUseCase
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.base.usecase.TogglePausePrintJobUseCase
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.viewmodels.BaseOrchestratorViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The active printer's connection (held open while collected) and status, and the print actions;
 * the actions run on in the app's scope when the screen goes.
 */
class ControlsScreenViewModel : ViewModel() {

    private val graph = SharedBaseInjector.get()
    /**
     * New collectors receive the last connection state again.
     */
    val connectionState = BaseOrchestratorViewModelCore().connectionState.shareIn(viewModelScope, SharingStarted.whileSubscribedOcto, 1)
    /**
     * Holds null until the first message arrives.
     */
    val current = graph.printerEngineProvider.passiveCurrentMessageFlow("controls", null).stateIn(viewModelScope, SharingStarted.whileSubscribedOcto, null)
    /**
     * Throws inside the launched action, not in the caller, when no printer is active.
     */
    private val instanceId get() = requireNotNull(graph.printerEngineProvider.activeInstanceId)

    fun cancelPrint() = launchAction { graph.cancelPrintJobUseCase().execute(CancelPrintJobUseCase.Params(restoreTemperatures = false, instanceId = instanceId)) }

    fun togglePausePrint() = launchAction { graph.togglePausePrintJobUseCase().execute(TogglePausePrintJobUseCase.Params(instanceId)) }

    fun startPrinting(file: FileReference.File) = launchAction { graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = file, instanceId = instanceId)) }

    fun emergencyStop() = launchAction { graph.emergencyStopUseCase().execute(EmergencyStopUseCase.Params(instanceId)) }

    private fun launchAction(block: suspend () -> Unit) {
        // The block runs after the call returns; nothing from it reaches the caller.
        appScope.launch { block() }
    }
}
