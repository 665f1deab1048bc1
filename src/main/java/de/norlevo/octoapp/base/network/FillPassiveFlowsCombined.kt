/*
 * Combines several event flows into lists of each flow's latest event, in array order, once every
 * flow has emitted.
 */
package de.norlevo.octoapp.base.network

import de.norlevo.octoapp.engine.models.event.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class FillPassiveFlowsCombined(private val flowArray: Array<Flow<Event>>) : Flow<List<Event>> {

  override suspend fun collect(collector: FlowCollector<List<Event>>) = combine(*flowArray) { it.toList() }.collect(collector)
}
