/*
 * Forwards an engine's passive events into this collector, or nothing when there is no engine.
 */
package de.norlevo.octoapp.base.network

import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.models.event.Event
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

/**
 * A null engine or event source means an empty flow.
 */
suspend fun FlowCollector<Event>.emitPassiveEvents(engine: PrinterEngine?) = emitAll(
    engine?.eventSource?.passiveEventFlow() ?: emptyFlow()
)
