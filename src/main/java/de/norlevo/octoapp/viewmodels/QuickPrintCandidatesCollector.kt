/*
 * Converts each job-history state into a candidate-file state and hands it to the wrapped
 * downstream collector. Loading passes straight through, and Error keeps the original throwable. A
 * Ready list is deduplicated by item name before being mapped.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.models.JobHistoryItem
import de.norlevo.octoapp.base.utils.FlowState
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow map that maps the job history to candidate files, one per path
 */
internal class QuickPrintCandidatesCollector(
    private val downstream: FlowCollector<@JvmSuppressWildcards FlowState<List<QuickPrintControlsViewModelCore.CandidateFile>>>,
) : FlowCollector<@JvmSuppressWildcards FlowState<List<JobHistoryItem>>> {

    override suspend fun emit(value: FlowState<List<JobHistoryItem>>) {
        val transformed = when (value) {
            is FlowState.Loading -> FlowState.Loading()
            is FlowState.Error -> FlowState.Error(value.throwable)
            is FlowState.Ready -> FlowState.Ready(
                value.data.distinctBy { it.name }.map {
                    // distinctBy keeps only the first item seen for each name, so two history
                    // entries named a become one candidate with that entry's origin, time and
                    // success; the third argument is always false.
                    QuickPrintControlsViewModelCore.CandidateFile(
                        it.name,
                        it.origin,
                        false,
                        printDate = it.time,
                        printSuccess = it.success,
                    )
                }
            )
        }
        downstream.emit(transformed)
    }

}
