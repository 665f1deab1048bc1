/*
 * Pairs each event of one printer instance with that instance's id.
 */
package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

/**
 * A null id yields an empty flow, so collectors complete without receiving any events.
 */
internal fun BaseOrchestratorViewModelCore.eventFlowForPrinter(printerConfig: String?) = printerConfig?.let {
    printerProvider.eventFlow(
        tag = "orchestrator",
        instanceId = printerConfig,
    ).combine(flowOf(printerConfig)) { event, id ->
        id to event
    }
} ?: emptyFlow()
