/*
 * Each collection wraps the collector in ConnectivityChangeCollector, which notifies the matching
 * printer engine and passes Unit downstream for pairs with an instance id.
 */
package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectivityChangeFlow(private val source: Flow<Pair<Pair<*, *>?, String?>>, private val core: BaseOrchestratorViewModelCore) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) = ConnectivityChangeCollector(collector, core).let { source.collect(it) }
}
