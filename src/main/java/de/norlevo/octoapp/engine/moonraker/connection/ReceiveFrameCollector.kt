/*
 * Terminal collector that dispatches each incoming websocket frame by its type: text frames are
 * read as strings and handed to the transport's response parser, while binary, ping, pong and
 * unrecognised frames are only logged and then dropped.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import io.github.aakira.napier.Napier
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveFrameCollector(private val transport: MoonrakerWebsocketTransport) : FlowCollector<Frame> by FlowCollector({ frame ->
    when (frame) {
        is Frame.Binary -> Napier.w("Received binary frame of ${frame.data.size} bytes, dropping", tag = transport.logTag)
        is Frame.Ping -> Napier.d("Received ping", tag = transport.logTag)
        is Frame.Pong -> Napier.d("Received pong", tag = transport.logTag)
        is Frame.Text -> transport.parseResponse(frame.readText())
        is Frame.Close -> {
            Napier.w("Received close frame, reconnecting", tag = transport.logTag)
            // A close frame starts a new connect through the adapter, tagged with the cause
            // close-received.
            transport.adapter.connect(cause = "close-received")
        }
        else -> Napier.w("Received unknown frame, dropping: $frame", tag = transport.logTag)
    }
})
