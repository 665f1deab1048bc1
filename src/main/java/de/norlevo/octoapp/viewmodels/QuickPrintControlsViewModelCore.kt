/*
 * Lists up to five files to print again and keeps them loaded. Two sides feed the state: the print
 * history, loaded again each time reload raises the trigger, and the file of the current job,
 * looked up again only when its path changes. Both sides are turned into candidate files, which
 * are merged, sorted, stripped of repeated paths and cut to five. Each candidate's file is then
 * loaded through the files use case. The result stays wrapped in FlowState, so loading and errors
 * reach the screen.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.models.JobHistoryItem
import de.norlevo.octoapp.base.usecase.LoadFilesUseCase
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import kotlin.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.transformLatest

/**
 * The files to print again: those of the printer's print history (newest print first, one per
 * file) and the file of the current job, each loaded with its details; the current job's file is
 * marked. A file of the history that can't be loaded any more (deleted) is left out.
 */
@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalCoroutinesApi::class)
class QuickPrintControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    internal val tag = "QuickPrintControlsViewModelCore"
    internal val loadFilesUseCase = SharedBaseInjector.get().loadFilesUseCase()
    internal val getPrintHistoryUseCase = SharedBaseInjector.get().getPrintHistoryUseCase()
    private val printerEngineProvider = SharedBaseInjector.get().printerEngineProvider
    private val reloadTrigger = MutableStateFlow(0)

    /**
     * The files last shown, by path.
     */
    internal var lastFiles: Map<String, FileObject> = emptyMap()

    data class CandidateFile(
        val path: String,
        val origin: FileOrigin,
        val selected: Boolean,
        val date: Instant? = null,
        val printDate: Instant? = null,
        val printSuccess: Boolean? = null,
    )

    data class State(val fileLinks: List<FileLink>)

    data class FileLink(val file: FileObject.File, val isSelected: Boolean)

    private val lastPrints = QuickPrintCandidatesFlow(
        reloadTrigger.transformLatest<Int, Any> { PrintHistoryTransform(this@QuickPrintControlsViewModelCore, instanceId)(this, it) } as Flow<FlowState<List<JobHistoryItem>>>
    )

    /**
     * Only a change of the current file's path starts a new lookup, and transformLatest drops any
     * lookup still running for the previous file.
     */
    private val selectedFile = FlatLinksFlow(
        source = QuickPrintFileMapFlow(printerEngineProvider.passiveCurrentMessageFlow(tag, instanceId))
            .distinctUntilChanged { a, b -> a?.path == b?.path }
            .transformLatest<FileReference.File?, Any> { FileHistoryTransform(this@QuickPrintControlsViewModelCore, instanceId)(this, it) }
                as Flow<FlowState<FileReference?>>,
        selected = true,
    )

    /**
     * Each new pair of history and current file replaces the files flow started for the previous
     * pair.
     */
    val state: Flow<FlowState<State>> = combine(lastPrints, selectedFile) { prints, selected -> prints to selected }
        .transformLatest<Pair<FlowState<List<CandidateFile>>, FlowState<List<CandidateFile>>>, Any> { (prints, selected) ->
            EmitAllTransform()(this, prints.toFilesFlow(selected))
        }
        .let { it as Flow<FlowState<State>> }
        .onCompletion(QuickPrintStateCompletion(this))

    private suspend fun FlowState<List<CandidateFile>>.toFilesFlow(selected: FlowState<List<CandidateFile>>): Flow<FlowState<State>> = when {
        this is FlowState.Error -> flowOf(FlowState.Error(throwable))
        // An error of the history is shown even while the current file is still loading;
        // otherwise, loading on either side shows loading.
        this is FlowState.Loading || selected is FlowState.Loading -> flowOf(FlowState.Loading())
        else -> {
            // When the current file failed to load, or there is none, it adds no candidate and the
            // history is shown alone.
            val selectedFiles = (selected as? FlowState.Ready)?.data.orEmpty()
            // The current file joins the history before sorting, and distinctBy keeps only the
            // first entry per path in sorted order. For example, four history files plus a current
            // file already among them give four candidates.
            val candidates = ((this as FlowState.Ready).data + selectedFiles)
                .sortedWith(CandidatePrintDateComparator().then(CandidateDateComparator()))
                .distinctBy { it.path }
                .take(MaxFiles)
            val flows = candidates.map { candidate ->
                MappedFlow(loadFilesUseCase.execute(LoadFilesUseCase.Params(candidate.origin, instanceId, false, false, candidate.path)) as Flow<FlowState<FileObject?>>, this@QuickPrintControlsViewModelCore)
            }
            // With no candidates the state is ready at once with an empty list.
            if (flows.isEmpty()) flowOf(FlowState.Ready(State(emptyList()))) else CombineFlow(flows.toTypedArray(), this@QuickPrintControlsViewModelCore, this, selectedFiles)
        }
    }

    fun reload() {
        reloadTrigger.value++
    }

    private companion object {
        const val MaxFiles = 5
    }
}
