/*
 * Reduces each navigation state to a flag that is true only for the Active state, and forwards it
 * to the wrapped collector.
 */
package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.FlowCollector

class PrinterActiveCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<BaseOrchestratorViewModelCore.NavigationState> {
    override suspend fun emit(value: BaseOrchestratorViewModelCore.NavigationState) {
        collector.emit(
            value.let { input ->
                val result = input is BaseOrchestratorViewModelCore.NavigationState.Active

                // Login and any other state that is not Active yield false.
                result
            }
        )
    }
}
