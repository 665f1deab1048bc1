/*
 * A flow of file-list states that, when collected, collects the wrapped upstream flow through an
 * ObserveTreeFilterCollector.
 */
package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveTreeFilterFlow constructor(
    private val thisUnsafeTransform: Flow<FlowState<FileList>>,
    private val repository: FileListRepository,
) : Flow<FlowState<FileList>> {
    override suspend fun collect(collector: FlowCollector<FlowState<FileList>>) {
        // A new filter is created for each collection, wrapping that caller's collector, so
        // invalidation signals never reach it.
        thisUnsafeTransform.collect(ObserveTreeFilterCollector<FlowState<FileList>>(collector, repository))
    }
}
