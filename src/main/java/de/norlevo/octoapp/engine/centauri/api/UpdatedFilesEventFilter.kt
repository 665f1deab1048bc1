/*
 * Gives true only for a received-message event whose message is an updated-files event, and false
 * for any other event.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message

class UpdatedFilesEventFilter {
    suspend operator fun invoke(event: Event) =
        event is Event.MessageReceived && event.message is Message.Event.UpdatedFiles
}
