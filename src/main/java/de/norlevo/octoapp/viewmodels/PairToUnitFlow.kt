/*
 * Maps each source pair, nulls included, to a Unit emission, signalling only that a change
 * happened.
 */
package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PairToUnitFlow<T1, T2>(private val source: Flow<Pair<T1?, T2?>>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) = PairToUnitFlowCollector<T1, T2>(collector).let { source.collect(it) }
}
