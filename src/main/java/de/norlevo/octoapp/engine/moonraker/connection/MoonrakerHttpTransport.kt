/*
 * Sends each Moonraker JSON-RPC call as a single HTTP request through the base URL rotator. The
 * method name becomes the URL path, and the params become a query string or a JSON body. A success
 * returns the body text. 401 or 403 becomes InvalidApiKeyException; a missing method or a 404 on
 * server.database.* becomes MoonrakerDatabaseNamespaceNotFoundException; anything else becomes
 * PrinterApiException. connect probes, emits Connected, starts initialization and then suspends
 * until cancelled. handleException emits Disconnected and reconnects after 3 seconds.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.guessConnectionType
import de.norlevo.octoapp.engine.framework.head
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.moonraker.MoonrakerEngineBuilder
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerRpcParams
import de.norlevo.octoapp.engine.moonraker.exception.MoonrakerDatabaseNamespaceNotFoundException
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcParamsSerializer
import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Talks to Moonraker over plain HTTP, for setups where websockets don't get through: each JSON-RPC
 * method is sent to its path (printer.objects.query to {base}/printer/objects/query). Without
 * push messages, the event handler polls the printer objects.
 */
internal class MoonrakerHttpTransport(
    private val scope: () -> CoroutineScope,
    private val baseUrlRotator: BaseUrlRotator,
    private val logTag: String,
    private val httpClient: () -> HttpClient,
    platform: Platform,
    settings: MoonrakerEngineBuilder.HttpClientSettings,
    private val apiKey: String?,
    private val probe: suspend () -> Unit,
    private val eventHandler: MoonrakerEventHandler,
    private val connectionAdapter: MoonrakerConnection.TransportAdapter,
) : MoonrakerTransport {

    /**
     * With encodeDefaults, param fields left at their default values are still sent, instead of
     * being dropped from the query or body.
     */
    private val requestJson = Json(engineJson) { encodeDefaults = true }
    /**
     * This scope has its own job, not the connection scope, so a fire-and-forget request is not
     * cancelled with the coroutine that started it.
     */
    private val ignoredResultScope = CoroutineScope(Dispatchers.Default)

    override val requestHandler = object : MoonrakerRequestHandler {
        // The response text is returned unwrapped, and callers decode its "result" with this Json.
        override val json = engineJson

        // Every request is a call of its own, no connection is kept for it
        override val connectionNeeded = false

        // There is no queue of open requests here, so there is nothing to wait for.
        override suspend fun awaitPendingRequests() = Unit

        // This returns as soon as the request is launched; the caller never sees the response or
        // an error.
        override suspend fun sendRequestIgnoringResult(request: MoonrakerRpcRequest<MoonrakerRpcParams>) {
            ignoredResultScope.launch {
                try {
                    sendRequest(request, longTimeout = false)
                } catch (e: Exception) {
                    // Failures end here, logged only, because nobody awaits the launched request.
                    Napier.e(tag = logTag, message = "Request with ignored result failed", throwable = e)
                }
            }
        }

        // The rotator runs this block with a base URL. Every exception thrown below passes through
        // the rotator's request call.
        override suspend fun sendRequest(request: MoonrakerRpcRequest<MoonrakerRpcParams>, longTimeout: Boolean): String = baseUrlRotator.request { url ->
            val params = request.params?.let { requestJson.encodeToJsonElement(MoonrakerRpcParamsSerializer(), it).jsonObject } ?: JsonObject(emptyMap())
            val response = httpClient().request {
                // A params class may force the method, as the start-print params force POST.
                // Otherwise defaultMethod picks one from the name.
                method = request.params?.httpRequestMethod ?: defaultMethod(request.method)
                // The name split at dots gives the path segments: "server.files.list" becomes
                // {base}/server/files/list.
                urlFromPath(url, *request.method.split(".").toTypedArray())
                if (method == HttpMethod.Get || method == HttpMethod.Delete || request.params?.representableAsUrlQueryOnHttp == true) {
                    // Primitives are sent by their content without JSON quotes, so filename
                    // "a.gcode" gives filename=a.gcode. Objects and arrays are sent as their JSON
                    // text.
                    params.forEach { (key, value) -> parameter(key, (value as? JsonPrimitive)?.content ?: value.toString()) }
                } else {
                    contentType(ContentType.Application.Json)
                    setBody(params.toString())
                }
                // The header is set only when an API key was given.
                apiKey?.let { header("X-Api-Key", it) }
                // Without longTimeout, the HTTP client's configured timeout applies.
                if (longTimeout) timeout { requestTimeoutMillis = 10.minutes.inWholeMilliseconds }
            }
            val body = response.bodyAsText()
            Napier.i(tag = logTag, message = "<== ${request.method} (${response.status.value})")
            when {
                response.status.isSuccess() -> body
                // Both 401 and 403 are treated as a rejected API key, which MoonrakerUserApi turns
                // into a guest user.
                response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden -> throw InvalidApiKeyException(response.call.request.url)
                else -> {
                    // The body may not be JSON, or may lack "error". Then error is null, and the
                    // raw body and the HTTP status are used instead.
                    val error = runCatching { engineJson.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
                    val message = error?.get("message")?.jsonPrimitive?.content ?: body
                    val code = error?.get("code")?.jsonPrimitive?.intOrNull ?: response.status.value
                    // -32601 is JSON-RPC's "method not found". A 404 counts as a missing namespace
                    // only for server.database.* methods.
                    if (code == -32601 || (request.method.startsWith("server.database.") && response.status == HttpStatusCode.NotFound)) {
                        throw MoonrakerDatabaseNamespaceNotFoundException(message, code, response.call.request.url)
                    }
                    throw PrinterApiException(httpUrl = response.call.request.url, httpStatusCode = code, raw = body, message = message)
                }
            }
        }
    }

    /**
     * Methods that change the printer's state are posted, the others read.
     */
    private fun defaultMethod(method: String) = when {
        // Object queries and printer.info only read, so they use GET even though they start with
        // "printer.".
        method.startsWith("printer.objects.") || method == "printer.info" -> HttpMethod.Get
        // For example, printer.gcode.script and machine.services.restart are POSTed, while
        // server.files.list falls through to GET.
        method.startsWith("printer.") || method.startsWith("machine.services.") -> HttpMethod.Post
        else -> HttpMethod.Get
    }

    /**
     * Suspends while connected. Without subscriptions over HTTP the printer objects are polled.
     */
    override suspend fun connect(lightweight: Boolean) {
        // Any exception from the probe, such as a rejected key, ends connect before Connected is
        // emitted.
        probe()
        // A HEAD request on the active URL gives the call from which the connection type is
        // guessed.
        val connectionType = baseUrlRotator.request { httpClient().head(it).call.guessConnectionType() }
        eventHandler.emitEvent(Event.Connected(connectionType))
        // This runs with lightweight set to true, whatever value connect received.
        eventHandler.initializeConnection(lightweight = true)
        // connect stays suspended here, so the connection counts as open until its coroutine is
        // cancelled.
        awaitCancellation()
    }

    override fun handleException(throwable: Throwable) {
        // Any failure of the polling lands here.
        Napier.w(tag = logTag, message = "Polling failed: ${throwable::class.simpleName}: ${throwable.message}")
        scope().launch {
            eventHandler.emitEvent(Event.Disconnected(exception = throwable))
            // The adapter may close the connection here when nothing needs it, before the retry.
            connectionAdapter.disconnectIfNotNeeded()
            // The wait is a fixed 3 seconds, with no growth over repeated failures.
            delay(3.seconds)
            connectionAdapter.connect(reconnectIfConnected = true, cause = "reconnect-after-error")
        }
    }
}
