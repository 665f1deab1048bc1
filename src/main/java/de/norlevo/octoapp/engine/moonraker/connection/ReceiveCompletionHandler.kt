/*
 * Flow completion hook that only logs; it ignores both the collector and the completion cause, so
 * a failure is neither handled nor swallowed here.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import io.github.aakira.napier.Napier
import io.ktor.websocket.Frame
import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveCompletionHandler(private val transport: MoonrakerWebsocketTransport) : suspend (FlowCollector<Frame>, Throwable?) -> Unit by { _, _ ->
    Napier.v("Done collecting incoming", tag = transport.logTag)
}
