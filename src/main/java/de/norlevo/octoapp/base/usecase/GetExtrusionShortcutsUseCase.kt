/*
 * Returns the repository's extrusion history flow as is. No instance id is taken, so the list is
 * not per printer.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.repository.ExtrusionHistoryRepository
import kotlinx.coroutines.flow.Flow

/**
 * The extrusion lengths (mm) used recently, newest first.
 */
class GetExtrusionShortcutsUseCase(
    private val extrusionHistoryRepository: ExtrusionHistoryRepository,
) : UseCase<Unit, Flow<List<Float>>>() {
    override suspend fun doExecute(param: Unit, logger: Logger) = extrusionHistoryRepository.history
}
