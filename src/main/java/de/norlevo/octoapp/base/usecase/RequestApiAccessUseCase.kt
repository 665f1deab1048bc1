/*
 * Builds a temporary configuration with an empty API key from the given URL and headers, creates
 * an ad hoc engine for it, and picks a request by backend type. It emits exactly one Result and
 * destroys the engine in a finally block. For OctoPrint it posts a key request and then polls its
 * token until the status is no longer 202.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.HttpPrinterEngine
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.Duration.Companion.seconds

/**
 * Asks the printer for an API key. OctoPrint: the app-key request, which the user confirms in
 * OctoPrint's web interface; the flow polls until it is granted, denied or expired. Moonraker:
 * the key it hands to trusted clients. The others take an access code the user types, so no key
 * comes from here. A null key means access was not granted.
 */
class RequestApiAccessUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<RequestApiAccessUseCase.Params, Flow<RequestApiAccessUseCase.Result>>() {

    data class Params(val url: UrlWithHeaders, val type: BackendType)

    data class Result(val apiKey: String?)

    /**
     * Shorthand so callers can pass the URL and type directly instead of building Params.
     */
    suspend operator fun invoke(url: UrlWithHeaders, type: BackendType) = execute(Params(url = url, type = type))

    override suspend fun doExecute(param: Params, logger: Logger): Flow<Result> = flow {
        /**
         * The id "access" and the empty key exist only for this ad hoc engine; nothing here stores
         * the configuration.
         */
        val config = PrinterConfigurationV3(id = "access", webUrl = param.url.url, apiKey = "", type = param.type, extraHeaders = param.url.headers)
        val engine = printerEngineProvider.createAdHocPrinter(config, "RequestApiAccess")
        try {
            val apiKey = when (param.type) {
                // Both casts expect an HttpPrinterEngine. Any other engine raises
                // ClassCastException, which ends the flow, and the finally block still destroys
                // the engine.
                BackendType.OctoPrint -> requestAppKey(engine as HttpPrinterEngine, logger)
                BackendType.Moonraker -> (engine as HttpPrinterEngine).genericRequest { url, client ->
                    val response = client.get {
                        // With expectSuccess off, an error status does not throw. A 401, for
                        // example, yields a null key.
                        expectSuccess = false
                        urlFromPath(url, "access", "api_key")
                    }
                    if (response.status.isSuccess()) response.body<JsonObject>()["result"]?.jsonPrimitive?.content else null
                }

                else -> null
            }
            // The single Result is emitted only after the request finishes, so on OctoPrint the
            // collector waits until polling ends.
            emit(Result(apiKey = apiKey))
        } finally {
            // This also runs when the collector cancels during polling, so the engine does not
            // outlive the flow.
            engine.destroy()
        }
    }

    /**
     * Posts the app name, then reads app_token from the answer; getValue throws if that field is
     * missing. It then polls the request URL ending in that token.
     */
    private suspend fun requestAppKey(engine: HttpPrinterEngine, logger: Logger): String? = engine.genericRequest { url, client ->
        val token = client.post {
            urlFromPath(url, "plugin", "appkeys", "request")
            contentType(ContentType.Application.Json)
            setBody(JsonObject(mapOf("app" to JsonPrimitive(getString("app_name")))))
        }.body<JsonObject>().getValue("app_token").jsonPrimitive.content
        logger.i("App key requested, waiting for the user to confirm")

        suspend fun poll() = client.get {
            expectSuccess = false
            urlFromPath(url, "plugin", "appkeys", "request", token)
        }

        var response = poll()
        // 202 Accepted means the user has not answered yet. The loop polls once per second and has
        // no attempt limit of its own.
        while (response.status == HttpStatusCode.Accepted) {
            delay(1.seconds)
            response = poll()
        }
        // Anything else than granted means denied or expired
        if (response.status == HttpStatusCode.OK) response.body<JsonObject>()["api_key"]?.jsonPrimitive?.content else null
    }
}
