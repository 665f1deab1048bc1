package de.norlevo.octoapp.engine.models.event

import de.norlevo.octoapp.sharedcommon.http.ConnectionType
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * What an engine's event source emits: messages from the printer and changes of the connection.
 */
sealed class Event {
    data class MessageReceived(val message: Message) : Event()

    // localTime: when this app saw the connection come up
    data class Connected(val connectionType: ConnectionType, val localTime: Instant = Clock.System.now()) : Event()

    data class Disconnected(
        val exception: Throwable?,
        val reconnectCounter: Int = 0,
    ) : Event()
}
