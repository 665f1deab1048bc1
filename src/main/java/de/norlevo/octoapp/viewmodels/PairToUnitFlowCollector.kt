/*
 * Discards the pair's contents and forwards Unit downstream once per received pair.
 */
package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class PairToUnitFlowCollector<T1, T2>(private val downstream: FlowCollector<Unit>) : FlowCollector<Pair<T1?, T2?>> {
    override suspend fun emit(value: Pair<T1?, T2?>) = downstream.emit(Unit)
}
