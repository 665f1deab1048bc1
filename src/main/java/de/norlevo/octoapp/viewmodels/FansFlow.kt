/*
 * Reduces a tune-state flow to its fan lists, one emission per tune state, repeats included.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.tune.TuneState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FansFlow(private val flow: Flow<TuneState>) : Flow<List<TuneState.Fan>> {
    override suspend fun collect(collector: FlowCollector<List<TuneState.Fan>>) =
        flow.collect { collector.emit(it.fans) }
}
