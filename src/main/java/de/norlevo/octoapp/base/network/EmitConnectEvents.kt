/*
 * Pipes the provider's connect events for an instance id into this collector.
 */
package de.norlevo.octoapp.base.network

import de.norlevo.octoapp.engine.models.event.Event
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

/**
 * A null id yields an empty flow, so nothing is emitted.
 */
suspend fun FlowCollector<Event.Connected?>.emitConnectEvents(provider: PrinterEngineProvider, id: String?) = emitAll(
    id?.let { provider.createConnectEventFlow(it) }
        ?: emptyFlow()
)
