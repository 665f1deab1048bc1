/*
 * Suspending block that emits one Loading file-list state to the given collector and then returns
 * without emitting anything else.
 */
package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileList
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveTreeLoading : suspend (FlowCollector<FlowState<FileList>>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<FlowState<FileList>>) {
        collector.emit(FlowState.Loading())
    }

}
