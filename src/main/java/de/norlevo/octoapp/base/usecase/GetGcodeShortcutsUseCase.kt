package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.GcodeHistoryItem
import de.norlevo.octoapp.base.data.repository.GcodeHistoryRepository
import kotlinx.coroutines.flow.Flow

/**
 * The G-code the user sent recently, newest first, offered as shortcuts in the terminal.
 */
class GetGcodeShortcutsUseCase(
    private val gcodeHistoryRepository: GcodeHistoryRepository,
) : UseCase<GetGcodeShortcutsUseCase.Params, Flow<List<GcodeHistoryItem>>>() {

    override suspend fun doExecute(param: Params, logger: Logger) = gcodeHistoryRepository.history(param.instanceId)

    data class Params(val instanceId: String)
}
