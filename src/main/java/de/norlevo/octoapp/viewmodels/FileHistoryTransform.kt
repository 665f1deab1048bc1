package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.usecase.LoadFilesUseCase
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileReference
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Loads the files at the given file's location, or emits an empty ready state if there is no file.
internal class FileHistoryTransform(private val core: QuickPrintControlsViewModelCore, private val instanceId: String) {
    /**
     * With no file, a single Ready(null) is emitted, so downstream still receives a ready state
     * instead of nothing.
     */
    suspend operator fun invoke(collector: FlowCollector<Any>, file: FileReference.File?) = collector.emitAll(
        file?.let {
            // The listing uses the file's own origin and path.
            core.loadFilesUseCase.execute(
                LoadFilesUseCase.Params(
                    it.origin,
                    instanceId,
                    false,
                    false,
                    it.path
                )
            )
        } ?: flowOf(FlowState.Ready(null))
    )
}
