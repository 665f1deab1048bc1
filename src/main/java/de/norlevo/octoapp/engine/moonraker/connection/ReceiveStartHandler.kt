/*
 * onStart hook that logs and sets the shared ready signal to true when collection of incoming
 * frames begins, before any frame is emitted.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import io.github.aakira.napier.Napier
import io.ktor.websocket.Frame
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class ReceiveStartHandler(private val transport: MoonrakerWebsocketTransport, private val readySignal: MutableStateFlow<Boolean>) : suspend (FlowCollector<Frame>) -> Unit by {
    Napier.v("Started collecting incoming", tag = transport.logTag)
    readySignal.value = true
}
