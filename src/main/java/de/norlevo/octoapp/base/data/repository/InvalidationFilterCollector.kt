/*
 * Wraps a downstream collector so states the repository flags as invalidation signals are
 * swallowed, while every other state is forwarded unchanged and in order.
 */
package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector class that filters out invalidation signals from emitted flow states.
 */
internal class InvalidationFilterCollector(private val collector: FlowCollector<FlowState<FileObject>>, private val repository: FileListRepository) :
    FlowCollector<FlowState<FileObject>> {
  override suspend fun emit(value: FlowState<FileObject>) {
    // The check runs on each emission, so dropping a signal does not end collection.
    if (!repository.isInvalidationSignal(value)) {
      collector.emit(value)
    }
  }
}
