/*
 * Wraps a file flow so that each value passes through MappedFlowCollector, which swaps errors for
 * an empty Ready state, before it reaches the collector.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedFlow(
    private val sourceFlow: Flow<FlowState<FileObject?>>,
    private val core: QuickPrintControlsViewModelCore,
) : Flow<FlowState<FileObject?>> {

    override suspend fun collect(collector: FlowCollector<FlowState<FileObject?>>) =
        sourceFlow.collect(MappedFlowCollector(collector, core))
}
