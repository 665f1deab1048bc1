/*
 * Sits between a file flow and its downstream collector. Loading and Ready states pass through
 * unchanged, and Error states are logged and become Ready(null).
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.FlowCollector

class MappedFlowCollector(
    private val downstream: FlowCollector<FlowState<FileObject?>>,
    private val core: QuickPrintControlsViewModelCore
) : FlowCollector<FlowState<FileObject?>> {
    override suspend fun emit(value: FlowState<FileObject?>) {
        when (value) {
            is FlowState.Loading -> value
            is FlowState.Ready -> value
            is FlowState.Error -> {
                Napier.e(tag = core.tag, message = "Failed to load a file (1)", throwable = value.throwable)
                // Downstream never sees an Error from this collector, so a failed load looks the
                // same as no file.
                FlowState.Ready<FileObject?>(null)
            }
        }.also {
            downstream.emit(it)
        }

    }
}
