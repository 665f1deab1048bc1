/*
 * Merges one file state per flow into a single quick-print state and emits it. Loading takes
 * precedence over Error, and Error takes precedence over Ready. When Ready, the non-null files are
 * cached on the core by path and turned into file links. A file without its own print history
 * takes its last print from the matching candidate.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import kotlinx.coroutines.flow.FlowCollector

/**
 * Combines the file states into the quick print state, filling in missing print history from the last prints
 */
internal class QuickPrintStateCombiner(
    private val core: QuickPrintControlsViewModelCore,
    private val lastPrintsIn: FlowState<List<QuickPrintControlsViewModelCore.CandidateFile>>,
    private val selectedFile: List<QuickPrintControlsViewModelCore.CandidateFile>,
) : suspend (FlowCollector<FlowState<QuickPrintControlsViewModelCore.State>>, Array<FlowState<FileObject?>?>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<FlowState<QuickPrintControlsViewModelCore.State>>, states: Array<FlowState<FileObject?>?>) {
        // The order of checks matters: for states [Ready, Error, Loading] the result is Loading,
        // not the error.
        val flowState: FlowState<QuickPrintControlsViewModelCore.State> = if (states.any { it is FlowState.Loading }) {
            FlowState.Loading()
        } else if (states.any { it is FlowState.Error }) {
            // firstNotNullOf returns the throwable of the earliest Error in array order.
            FlowState.Error<QuickPrintControlsViewModelCore.State>(
                states.firstNotNullOf { (it as? FlowState.Error<*>)?.throwable }
            )
        } else {
            val files = states.map { (it as FlowState.Ready<FileObject?>).data }.filterNotNull()
            // Each Ready combination replaces core.lastFiles, so it holds only the latest set of
            // files.
            core.lastFiles = files.associateBy { it.path }
            // A file's own prints win. Fallback history is built only when the candidate has both
            // printDate and printSuccess. A link is selected only when its path matches the first
            // entry of selectedFile.
            FlowState.Ready(
                QuickPrintControlsViewModelCore.State(
                    fileLinks = files.map { it as FileObject.File }.map { file ->
                        QuickPrintControlsViewModelCore.FileLink(
                            file = file.copy(
                                prints = file.prints ?: (lastPrintsIn as FlowState.Ready<List<QuickPrintControlsViewModelCore.CandidateFile>>).data.find { it.path == file.path }?.let { candidate ->
                                    candidate.printDate?.let { date ->
                                        candidate.printSuccess?.let { success ->
                                            FileObject.PrintHistory(
                                                last = FileObject.PrintHistory.LastPrint(
                                                    date = date,
                                                    success = success
                                                )
                                            )
                                        }
                                    }
                                }
                            ),
                            isSelected = file.path == selectedFile.firstOrNull()?.path,
                        )
                    }
                )
            )
        }

        collector.emit(flowState)
    }

}
