/*
 * Turns a stream of messages into a stream of bed screws adjustment states, and hands the
 * per-message extraction to BedScrewsAdjustFlowCollector.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.tune.TuneState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BedScrewsAdjustFlow(private val flow: Flow<Message>) : Flow<TuneState.ManualProcesses.BedScrewsAdjust?> {
    override suspend fun collect(collector: FlowCollector<TuneState.ManualProcesses.BedScrewsAdjust?>) {
        // Each collect call starts a new collection of the source flow.
        flow.collect(BedScrewsAdjustFlowCollector(collector))
    }
}
