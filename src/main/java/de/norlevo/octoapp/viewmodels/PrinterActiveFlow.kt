package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the navigation state to whether a printer is active
class PrinterActiveFlow(
    private val source: Flow<BaseOrchestratorViewModelCore.NavigationState>,
) : Flow<Boolean> {
    /**
     * Emits once per upstream state without deduplication, so repeated Active states produce
     * repeated true values.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            PrinterActiveCollector(
                collector = collector,
            )
        )
    }
}
