/*
 * Maps each state of a file list to a flow of states for the single entry at path. Error and
 * Loading pass straight through as one-value flows. On Ready, the entry is taken first from the
 * cached parent folder, then from the list, then as a bare reference. A reference is then observed
 * through the repository.
 */
package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileList
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach

internal class ObservePathFlatMapLatest constructor(
    private val path: String,
    private val repository: FileListRepository,
    private val fileCacheKey: FileListRepository.FileCacheKey,
    private val isFolder: Boolean
) : suspend FlowCollector<FlowState<FileReference>>.(FlowState<FileList>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<FlowState<FileReference>>, value: FlowState<FileList>) {
        // Error keeps its throwable and Loading stays Loading, each retyped from FileList to
        // FileReference.
        val flow: Flow<FlowState<FileReference>> = when (value) {
            is FlowState.Error -> flowOf(FlowState.Error<FileReference>(value.throwable))
            is FlowState.Loading -> flowOf(FlowState.Loading<FileReference>())
            is FlowState.Ready -> {
                // Example: "a/b/c.gcode" gives "a/b", while "c.gcode" or "/c.gcode" gives an empty
                // string, which becomes "/".
                val parentPath = path.split("/").dropLast(1).joinToString("/").let { it.ifEmpty { "/" } }
                // The key differs from fileCacheKey only in its path. Siblings stay null unless
                // that parent is cached as Ready and is a Folder.
                val siblings = (repository.fileCache[fileCacheKey.copy(path = parentPath)]
                    ?.value as? FlowState.Ready<*>)
                    ?.data
                    ?.let { it as? FileObject.Folder }
                    ?.children

                // Prefer the entry from the cached parent folder, unless it is a folder without loaded children
                val item: FileReference = siblings
                    ?.firstOrNull { it.path == path }
                    ?.takeIf { it !is FileObject.Folder || !it.children.isNullOrEmpty() }
                    ?: repository.getItemOrNull(value.data, path)
                    ?: if (isFolder) FileListRepository.SimpleFolderReference(fileCacheKey) else FileListRepository.SimpleFileReference(fileCacheKey)

                // Full File or Folder objects are emitted once. Bare references are observed
                // through the repository, with the matching action run on each value. Any other
                // type throws.
                when (item) {
                    is FileObject.File, is FileObject.Folder -> flowOf(FlowState.Ready(item))
                    is FileReference.Folder -> repository.observeAsFile(fileCacheKey, isFolder = true).onEach(
                        observePathFolderAction(repository, fileCacheKey)
                    )

                    is FileReference.File -> repository.observeAsFile(fileCacheKey, isFolder = false).onEach(
                        observePathFileAction(repository, fileCacheKey)
                    )

                    else -> throw IllegalStateException("${item::class} is not an expected case")
                }
            }
        }
        // Forwards every value of the chosen flow and returns only once that flow completes.
        collector.emitAll(flow)
    }
}
