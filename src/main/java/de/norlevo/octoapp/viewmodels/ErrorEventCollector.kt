/*
 * Each upstream value must be a Throwable; it is wrapped in a one-element flow, and every error
 * event the core derives from it is forwarded.
 */
package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class ErrorEventCollector(
    private val collector: FlowCollector<BaseOrchestratorViewModelCore.ErrorEvent>,
    private val core: BaseOrchestratorViewModelCore,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = collector.emitAll(core.errorEventsFor(flowOf(value as Throwable)))
}
