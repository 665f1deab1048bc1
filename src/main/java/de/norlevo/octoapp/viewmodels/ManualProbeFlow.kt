/*
 * Turns a stream of messages into a stream of manual probe states, and hands the per-message
 * extraction to ManualProbeFlowCollector.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.tune.TuneState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ManualProbeFlow(private val flow: Flow<Message>) : Flow<TuneState.ManualProcesses.ManualProbe?> {
    override suspend fun collect(collector: FlowCollector<TuneState.ManualProcesses.ManualProbe?>) {
        // Each collect call starts a new collection of the source flow.
        flow.collect(ManualProbeFlowCollector(collector))
    }
}
