/*
 * Wraps a downstream collector and passes on each file-list state, except those the repository
 * treats as invalidation signals, which are dropped.
 */
package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileList
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveTreeFilterCollector<T> constructor(
    private val thisUnsafeFlow: FlowCollector<FlowState<FileList>>,
    private val repository: FileListRepository
) : FlowCollector<FlowState<FileList>> {
    override suspend fun emit(value: FlowState<FileList>) {
        if (!repository.isInvalidationSignal(value)) {
            thisUnsafeFlow.emit(value)
        }
    }
}
