/*
 * Reads a server-sent event stream from an HTTP response line by line and decodes each JSON data
 * line into a FirebaseEvent. Each event goes to emit along with the shared previous holder, the
 * api and the collector. Because previous is a Ref.ObjectRef, whatever emit stores there carries
 * over from one event to the next in the same stream.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.api.FirebaseOctoAppCompanionApi.CompanionStatus
import de.norlevo.octoapp.engine.api.FirebaseOctoAppCompanionApi.FirebaseEvent
import de.norlevo.octoapp.engine.framework.json.engineJson
import io.github.aakira.napier.Napier
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readUTF8Line
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class ConnectionStatusReader(
    private val printerId: String,
    private val previous: Ref.ObjectRef<CompanionStatus>,
    private val api: FirebaseOctoAppCompanionApi,
    private val flow: FlowCollector<CompanionStatus>,
) : suspend (HttpResponse) -> Unit {
    override suspend fun invoke(response: HttpResponse) {
        Napier.d("Connected to Firebase Realtime Database, observing $printerId", tag = "FirebaseOctoAppCompanionApi")
        val channel = response.bodyAsChannel()
        // Reading stops only when the body channel closes; a null line at the end of the stream
        // fails the startsWith check and is skipped.
        while (!channel.isClosedForRead) {
            val line = channel.readUTF8Line()
            Napier.v("Received: $line", tag = "FirebaseOctoAppCompanionApi")
            // Server-sent event lines carry a JSON payload after the "data:" prefix
            if (line?.startsWith("data:") == true) {
                val data = line.removePrefix("data:").trim()
                // Only payloads that open a JSON object are decoded, so a data value such as null
                // is dropped; a malformed object throws out of invoke and ends the stream.
                if (data.startsWith("{")) {
                    val event = engineJson.decodeFromString(FirebaseEvent.serializer(), data)
                    emit(previous, api, flow, event)
                }
            }
        }
    }
}
