/*
 * Sends a single Unit to the given collector as a bare signal.
 */
package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.FlowCollector

private class ConnectivityStateEmitter {

    suspend operator fun invoke(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
    }
}
