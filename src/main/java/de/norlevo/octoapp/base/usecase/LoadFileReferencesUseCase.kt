/*
 * Passes the instance id and origin to the repository's tree observation and returns that flow
 * without collecting it; results arrive wrapped in FlowState.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.FileListRepository
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileList
import de.norlevo.octoapp.engine.models.files.FileOrigin
import kotlinx.coroutines.flow.Flow

/**
 * Observes the whole file tree of an origin through the [FileListRepository].
 */
class LoadFileReferencesUseCase(
    private val fileListRepository: FileListRepository,
) : UseCase<LoadFileReferencesUseCase.Params, Flow<FlowState<FileList>>>() {

    override suspend fun doExecute(param: Params, logger: Logger) = fileListRepository.observeTree(
        instanceId = param.instanceId,
        fileOrigin = param.fileOrigin,
    )

    /**
     * The origin defaults to Gcode, so a caller that gives only the instance id observes the
     * G-code file tree.
     */
    data class Params(
        val instanceId: String,
        val fileOrigin: FileOrigin = FileOrigin.Gcode,
    )
}
