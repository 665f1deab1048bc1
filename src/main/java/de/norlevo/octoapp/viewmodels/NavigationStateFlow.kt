package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Instant

// Maps the active printer configuration to the navigation state and the time it was derived
class NavigationStateFlow(
    private val source: Flow<PrinterConfigurationV3?>,
) : Flow<Pair<BaseOrchestratorViewModelCore.NavigationState, Instant>> {
    /**
     * Each collection gets its own collector, so every subscriber reads the clock separately and
     * may see different instants for one configuration.
     */
    override suspend fun collect(collector: FlowCollector<Pair<BaseOrchestratorViewModelCore.NavigationState, Instant>>) {
        source.collect(
            NavigationStateCollector(
                collector = collector,
            )
        )
    }
}
