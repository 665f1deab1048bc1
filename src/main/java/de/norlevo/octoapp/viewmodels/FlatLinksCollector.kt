/*
 * Adapts a stream of file-reference states into states of candidate-file lists and forwards each
 * one to a downstream collector, giving exactly one downstream emit per source state, in the same
 * order.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.models.files.flatten
import kotlinx.coroutines.flow.FlowCollector

// Maps a file tree state into a flat list of G-code candidate files.
internal class FlatLinksCollector(
    private val collector: FlowCollector<FlowState<List<QuickPrintControlsViewModelCore.CandidateFile>>>,
    private val selected: Boolean
) : FlowCollector<FlowState<FileReference?>> {
    /**
     * Error and Loading are rebuilt to fit the list type, with Error keeping its throwable, and a
     * Ready with null data yields an empty list rather than null.
     */
    override suspend fun emit(value: FlowState<FileReference?>) {
        collector.emit(
            when (value) {
                is FlowState.Error -> FlowState.Error(value.throwable)
                is FlowState.Loading -> FlowState.Loading()
                is FlowState.Ready -> FlowState.Ready(
                    data = value.data?.flatten()?.map { file ->
                        QuickPrintControlsViewModelCore.CandidateFile(
                            origin = FileOrigin.Gcode,
                            selected = selected,
                            path = file.path,
                            date = file.date
                        )
                    } ?: emptyList()
                )
            }
        )
    }
}
