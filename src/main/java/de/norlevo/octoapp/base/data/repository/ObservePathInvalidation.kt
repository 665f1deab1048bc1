/*
 * Reloads the file entry for a cache key, forcing it, whenever an active flow's state is an
 * invalidation signal; other states do nothing.
 */
package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import io.github.aakira.napier.Napier

private suspend fun FileListRepository.observePathInvalidation(state: FlowState<FileObject>, key: FileListRepository.FileCacheKey) {
  if (isInvalidationSignal(state)) {
    Napier.d(tag = tag, message = "File tree on active flow invalidated")
    ensureFileLoaded(key, force = true)
  }
}
