package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import io.github.aakira.napier.Napier

/**
 * If the given [FlowState] is an invalidation signal, logs a debug message and force-loads the file
 * represented by the given [FileListRepository.FileCacheKey].
 */
private suspend fun FileListRepository.observePathInvalidation(state: FlowState<FileObject>, key: FileListRepository.FileCacheKey) {
  // Any other state is left alone here; this function only reacts and never filters or forwards
  // states.
  if (isInvalidationSignal(state)) {
    Napier.d(tag = tag, message = "File tree on active flow invalidated")
    ensureFileLoaded(key, force = true)
  }
}
