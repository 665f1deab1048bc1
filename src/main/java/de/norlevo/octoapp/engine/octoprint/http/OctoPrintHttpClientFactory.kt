package de.norlevo.octoapp.engine.octoprint.http

import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.octoprint.OctoPrintEngineBuilder
import de.norlevo.octoapp.sharedcommon.http.DefaultHttpClient
import de.norlevo.octoapp.sharedcommon.http.framework.installBasicAuthInterceptorPlugin
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Every request carries the API key in OctoPrint's X-Api-Key header; responses other than 2xx
 * throw, a refused key (403) as InvalidApiKeyException. Bodies are written with their defaults,
 * as OctoPrint's commands keep the command name in a default ("command": "target").
 */
fun createOctoPrintHttpClient(settings: OctoPrintEngineBuilder.HttpClientSettings): HttpClient = DefaultHttpClient(
    settings = settings.general,
    additionalBlock = {
        expectSuccess = true
        HttpResponseValidator { handleResponseExceptionWithRequest { e, request -> if ((e as? ClientRequestException)?.response?.status == HttpStatusCode.Forbidden) throw InvalidApiKeyException(request.url) } }
        install(ContentNegotiation) { json(Json(engineJson) { encodeDefaults = true }) }
        defaultRequest { settings.apiKey?.let { header("X-Api-Key", it) } }
    }
).apply {
    installExceptionInspector(settings.exceptionInspector)
    installBasicAuthInterceptorPlugin()
}
