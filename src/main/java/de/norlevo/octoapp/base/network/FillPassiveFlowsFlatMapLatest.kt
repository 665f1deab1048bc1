/*
 * Builds one passive-fill flow per instance ID and emits combined lists of their latest events,
 * matched by position to the ID list.
 */
package de.norlevo.octoapp.base.network

import de.norlevo.octoapp.engine.models.event.Event
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class FillPassiveFlowsFlatMapLatest(private val provider: PrinterEngineProvider) : suspend (FlowCollector<List<Event>>, List<String>) -> Unit {

  override suspend fun invoke(collector: FlowCollector<List<Event>>, instanceIds: List<String>) = with(collector) {
    val flows = instanceIds.map { provider.createFillPassiveFlows(it) }.toTypedArray()
    emitAll(FillPassiveFlowsCombined(flows))
  }
}
