/*
 * Forwards the given engine's event flow, opened with the stored tag and config, to the collector.
 * If the engine or its event source is null, it emits nothing.
 */
package de.norlevo.octoapp.base.network

import de.norlevo.octoapp.engine.EventSource
import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.models.event.Event
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

class EventFlowFlatMapLatest(private val tag: String, private val config: EventSource.Config) : suspend (FlowCollector<Event>, PrinterEngine?) -> Unit {

  override suspend fun invoke(collector: FlowCollector<Event>, engine: PrinterEngine?) = with(collector) {
    emitAll(engine?.eventSource?.eventFlow(tag, config) ?: emptyFlow())
  }
}
