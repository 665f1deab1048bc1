/*
 * Wraps a file-state flow as a cold flow of candidate lists, so each collect starts a fresh
 * collection of the source through FlatLinksCollector with the given selected flag.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FlatLinksFlow(
    private val source: Flow<FlowState<FileReference?>>,
    private val selected: Boolean
) : Flow<FlowState<List<QuickPrintControlsViewModelCore.CandidateFile>>> {
    override suspend fun collect(collector: FlowCollector<FlowState<List<QuickPrintControlsViewModelCore.CandidateFile>>>) {
        source.collect(FlatLinksCollector(collector, selected))
    }
}
