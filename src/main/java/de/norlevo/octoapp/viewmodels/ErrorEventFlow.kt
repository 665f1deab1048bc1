/*
 * Each collect call subscribes to the source and feeds its values into a new ErrorEventCollector
 * built from the caller's collector and the same core instance.
 */
package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the upstream values to error events
class ErrorEventFlow(
    private val source: Flow<Any?>,
    private val core: BaseOrchestratorViewModelCore
) : Flow<BaseOrchestratorViewModelCore.ErrorEvent> {
    override suspend fun collect(collector: FlowCollector<BaseOrchestratorViewModelCore.ErrorEvent>) {
        // The source may carry any value type, so the turning into error events rests on
        // ErrorEventCollector and core.
        source.collect(
            ErrorEventCollector(
                collector = collector,
                core = core,
            )
        )
    }
}
