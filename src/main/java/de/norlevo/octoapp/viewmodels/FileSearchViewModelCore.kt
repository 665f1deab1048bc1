/*
 * search only writes the term into a state flow, and state recomputes the result whenever the term
 * or the loaded tree changes. The tree load starts anew for each collection of state. Loading and
 * error states of the tree pass through, keeping the throwable.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.LoadFileReferencesUseCase
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Searches the printer's whole file tree: the folders and files whose name holds the search term,
 * ignoring case. A blank term finds nothing.
 */
class FileSearchViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val loadFileReferencesUseCase = SharedBaseInjector.get().loadFileReferencesUseCase()
    private val term = MutableStateFlow("")

    data class SearchResult(
        val files: List<FileReference.File>,
        val folders: List<FileReference.Folder>,
    )

    val state: Flow<FlowState<SearchResult>> = combine(
        term,
        flow { emitAll(loadFileReferencesUseCase.execute(LoadFileReferencesUseCase.Params(instanceId = instanceId))) },
    ) { term, tree ->
        when (tree) {
            is FlowState.Loading -> FlowState.Loading()
            is FlowState.Error -> FlowState.Error(tree.throwable)
            is FlowState.Ready -> {
                // Without the blank check, a term of only spaces would trim to an empty string,
                // which every name contains, so everything would match.
                val all = tree.data.files.all().filter { term.isNotBlank() && it.name.contains(term.trim(), ignoreCase = true) }
                FlowState.Ready(SearchResult(files = all.filterIsInstance<FileReference.File>(), folders = all.filterIsInstance<FileReference.Folder>()))
            }
        }
    }

    fun search(term: String) {
        this.term.value = term
    }

    /**
     * Depth-first and recursive: each child is followed by all its descendants, and a folder whose
     * children are null adds nothing.
     */
    private fun FileReference.Folder.all(): List<FileReference> = children.orEmpty().flatMap { child ->
        listOf(child) + ((child as? FileReference.Folder)?.all() ?: emptyList())
    }
}
