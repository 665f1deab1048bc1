/*
 * Wraps an upstream job-history flow so that each collection runs it through a new
 * QuickPrintCandidatesCollector.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.models.JobHistoryItem
import de.norlevo.octoapp.base.utils.FlowState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow map that maps the job history to candidate files
 */
internal class QuickPrintCandidatesFlow(
    private val upstream: Flow<FlowState<List<JobHistoryItem>>>,
) : Flow<@JvmSuppressWildcards FlowState<List<QuickPrintControlsViewModelCore.CandidateFile>>> {

    /**
     * Nothing is read upstream until collect is called, and each call builds its own collector.
     */
    override suspend fun collect(collector: FlowCollector<FlowState<List<QuickPrintControlsViewModelCore.CandidateFile>>>) =
        upstream.collect(QuickPrintCandidatesCollector(collector))

}
