/*
 * Runs the receive pipeline for one websocket session: the start hook raises the ready signal,
 * each frame passes the first-message hook and then reaches the frame collector, and completion is
 * logged.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

internal class ReceiveResponsesCollector(
    private val session: DefaultClientWebSocketSession,
    private val transport: MoonrakerWebsocketTransport,
    private val readySignal: MutableStateFlow<Boolean>,
) : suspend (CoroutineScope) -> Unit by {
    /**
     * consumeAsFlow allows only one collection, and collect suspends until the incoming channel
     * closes or fails.
     */
    session.incoming
        .consumeAsFlow()
        .onCompletion(ReceiveCompletionHandler(transport))
        .onStart(ReceiveStartHandler(transport, readySignal))
        .onEach(ReceiveFirstMessageHandler(transport, session))
        .collect(ReceiveFrameCollector(transport))
}
