package de.norlevo.octoapp.engine.octoprint.http

import de.norlevo.octoapp.engine.framework.Constants
import de.norlevo.octoapp.engine.framework.ExceptionInspector
import de.norlevo.octoapp.engine.framework.json.engineJson
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException

/**
 * Bodies are read and written as JSON in the engines' format.
 */
fun HttpClientConfig<*>.installJsonSerialization() = install(ContentNegotiation) {
    json(engineJson)
}

fun HttpClientConfig<*>.installWebSockets() = install(WebSockets)

/**
 * Hands every failed call to [inspector], except calls marked with [Constants.SuppressBrokenSetup].
 * The failure is thrown on as before.
 */
fun HttpClient.installExceptionInspector(inspector: ExceptionInspector) = plugin(HttpSend).intercept { request ->
    try {
        execute(request)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (request.attributes.getOrNull(Constants.SuppressBrokenSetup) != true) inspector.inspect(e)
        throw e
    }
}
