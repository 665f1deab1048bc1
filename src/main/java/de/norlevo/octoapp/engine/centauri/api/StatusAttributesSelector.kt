/*
 * Returns the status's attributes as they are, whatever current message is passed in.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriStatus
import de.norlevo.octoapp.engine.models.event.Message

class StatusAttributesSelector {
    suspend operator fun invoke(
        current: Message.Current,
        status: CentauriStatus
    ) = status.attributes
}
