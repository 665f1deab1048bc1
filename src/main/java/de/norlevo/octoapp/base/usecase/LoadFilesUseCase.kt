package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.FileListRepository
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import kotlinx.coroutines.flow.Flow

/**
 * Observes the file or folder at a path through the [FileListRepository]; with [Params.skipCache]
 * the cached listing of the instance is dropped first, so the printer is asked again.
 */
class LoadFilesUseCase(
    private val fileListRepository: FileListRepository,
) : UseCase<LoadFilesUseCase.Params, Flow<FlowState<out FileObject>>>() {

    override suspend fun doExecute(param: Params, logger: Logger): Flow<FlowState<out FileObject>> {
        if (param.skipCache) fileListRepository.invalidate(instanceId = param.instanceId, fileOrigin = param.fileOrigin)
        return fileListRepository.observePath(
            instanceId = param.instanceId,
            fileOrigin = param.fileOrigin,
            path = param.path,
            isFolder = param.isFolder,
        )
    }

    data class Params(
        val fileOrigin: FileOrigin,
        val instanceId: String,
        val skipCache: Boolean,
        val isFolder: Boolean,
        val path: String,
    )
}
