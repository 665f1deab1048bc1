/*
 * Merges several file flows into one stream of quick-print state, using the coroutine library's
 * internal combine routine, which the suppressed visibility checks make reachable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

class CombineFlow(
    private val flows: Array<Flow<FlowState<FileObject?>>>,
    private val core: QuickPrintControlsViewModelCore,
    private val lastPrintsIn: FlowState<List<QuickPrintControlsViewModelCore.CandidateFile>>,
    private val selectedFile: List<QuickPrintControlsViewModelCore.CandidateFile>,
) : Flow<FlowState<QuickPrintControlsViewModelCore.State>> {
    override suspend fun collect(collector: FlowCollector<FlowState<QuickPrintControlsViewModelCore.State>>) {
        // Once every flow has emitted, each new emission passes the latest values of all flows to
        // QuickPrintStateCombiner, which emits into collector. The array holding those values
        // comes from QuickPrintStateArrayFactory, and the combiner also gets lastPrintsIn and
        // selectedFile.
        collector.combineInternal(flows, QuickPrintStateArrayFactory(arrayOf<Flow<*>>(*flows)), QuickPrintStateCombiner(core, lastPrintsIn, selectedFile))
    }
}
