package de.norlevo.octoapp.engine.models.event

import de.norlevo.octoapp.sharedcommon.http.ConnectionType

/**
 * What an engine's event source emits: messages from the printer and changes of the connection.
 */
sealed class Event {
    data class MessageReceived(val message: Message) : Event()

    data class Connected(val connectionType: ConnectionType) : Event()

    data class Disconnected(
        val exception: Throwable?,
        val reconnectCounter: Int = 0,
    ) : Event()
}
