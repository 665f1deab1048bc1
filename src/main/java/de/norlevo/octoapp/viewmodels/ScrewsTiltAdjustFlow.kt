/*
 * Maps each current-message event to its screws-tilt-adjust process state. Each collect
 * re-collects the upstream flow.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.tune.TuneState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScrewsTiltAdjustFlow(private val upstream: Flow<Message.Current>) :
    Flow<TuneState.ManualProcesses.ScrewsTiltAdjust?> {
    override suspend fun collect(collector: FlowCollector<TuneState.ManualProcesses.ScrewsTiltAdjust?>) {
        upstream.collect {
            // Any missing link in this chain yields null. The null is emitted rather than skipped,
            // so each upstream message gives exactly one emission.
            val result = it.tuneState?.manualProcesses?.screwsTiltAdjust
            collector.emit(result)
        }
    }

}
