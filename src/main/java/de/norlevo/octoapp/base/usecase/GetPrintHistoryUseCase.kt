/*
 * Returns the repository's observed job history for one printer, wrapped in FlowState. skipCache
 * is passed through to the repository unchanged.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.PrintHistoryRepository
import de.norlevo.octoapp.base.models.JobHistoryItem
import de.norlevo.octoapp.base.utils.FlowState
import kotlinx.coroutines.flow.Flow

class GetPrintHistoryUseCase(
    private val printHistoryRepository: PrintHistoryRepository,
) : UseCase<GetPrintHistoryUseCase.Params, Flow<FlowState<List<JobHistoryItem>>>>() {

    override suspend fun doExecute(param: Params, logger: Logger) =
        printHistoryRepository.observeJobHistory(instanceId = param.instanceId, skipCache = param.skipCache)

    data class Params(
        val instanceId: String,
        val skipCache: Boolean,
    )
}
