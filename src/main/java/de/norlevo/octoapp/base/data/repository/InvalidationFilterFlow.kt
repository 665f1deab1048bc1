package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow that filters out invalidation signals from a flow of [FlowState] objects.
 *
 * @property upstream The upstream flow of [FlowState] objects.
 * @property repository The file list repository used to check for invalidation signals.
 */
internal class InvalidationFilterFlow(
  val upstream: Flow<FlowState<FileObject>>,
  val repository: FileListRepository,
) : Flow<FlowState<FileObject>> {

  /**
   *  collects the flow of [FlowState] objects from the upstream flow and filters out invalidation
   *  signals using the [repository]. The [FlowCollector] used to collect the filtered flow is created
   *  by wrapping the provided [collector].
   *
   * @param collector The [FlowCollector] to use for collecting the flow.
   */
  override suspend fun collect(collector: FlowCollector<FlowState<FileObject>>) =
    upstream.collect(InvalidationFilterCollector(collector, repository))
}
