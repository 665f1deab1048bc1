/*
 * Pairs each screws-tilt-adjust value, null included, with the moment it passed through. Each
 * collect re-collects the upstream flow.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.tune.TuneState
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScrewsTiltAdjustWithTimeFlow(private val upstream: Flow<TuneState.ManualProcesses.ScrewsTiltAdjust?>) :
    Flow<Pair<TuneState.ManualProcesses.ScrewsTiltAdjust?, Instant>> {
    override suspend fun collect(collector: FlowCollector<Pair<TuneState.ManualProcesses.ScrewsTiltAdjust?, Instant>>) {
        upstream.collect {
            collector.emit(
                it to Clock.System.now()
            )
        }
    }
}
