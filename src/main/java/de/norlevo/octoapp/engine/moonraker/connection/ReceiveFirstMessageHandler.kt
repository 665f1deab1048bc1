/*
 * Per-frame hook that runs on every incoming frame before dispatch, using the transport's shared
 * message counter to announce the connection only while that counter is still zero.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import de.norlevo.octoapp.engine.framework.guessConnectionType
import de.norlevo.octoapp.engine.models.event.Event
import io.github.aakira.napier.Napier
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.flow.update

internal class ReceiveFirstMessageHandler(private val transport: MoonrakerWebsocketTransport, private val session: DefaultClientWebSocketSession) : suspend (Frame) -> Unit by {
    // The first incoming message marks the connection as established
    if (transport.messageCounter++ == 0) {
        Napier.d("Received first message", tag = transport.logTag)
        // The post-increment tests the old value, so at 0 the counter becomes 1 and later frames
        // skip this block; any stored exception is cleared before Connected is emitted.
        transport.currentException.update { null }
        transport.eventHandler.emitEvent(Event.Connected(session.call.guessConnectionType()))
    }
}
