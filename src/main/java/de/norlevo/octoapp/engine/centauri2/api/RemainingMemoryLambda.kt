/*
 * Reads the printer's remaining storage from the last status and returns -1 when it is unknown, so
 * callers can treat negative values as absent.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Status
import de.norlevo.octoapp.engine.models.event.Message

internal class RemainingMemoryLambda : suspend (Message.Current, Centauri2Status) -> Long {

    override suspend fun invoke(current: Message.Current, status: Centauri2Status): Long =
        status.attributes.remainingMemory ?: -1L
}
