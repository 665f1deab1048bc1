/*
 * Builds the Ktor HttpClient for Centauri2 printers: a DefaultHttpClient from the general settings
 * and an optional engine, with JSON serialization and WebSockets installed during configuration
 * and the exception inspector attached once the client exists.
 */
package de.norlevo.octoapp.engine.centauri2.http

import de.norlevo.octoapp.engine.centauri2.Centauri2EngineBuilder
import de.norlevo.octoapp.engine.octoprint.http.installExceptionInspector
import de.norlevo.octoapp.engine.octoprint.http.installJsonSerialization
import de.norlevo.octoapp.engine.octoprint.http.installWebSockets
import de.norlevo.octoapp.sharedcommon.http.DefaultHttpClient
import de.norlevo.octoapp.sharedcommon.http.HttpExceptionGenerator

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine

private val generator = HttpExceptionGenerator()

internal fun createCentauri2HttpClient(engine: HttpClientEngine? = null, settings: Centauri2EngineBuilder.HttpClientSettings): HttpClient =
    DefaultHttpClient(
        settings.general,
        engine
    ) {
        // Non-2xx responses are not thrown by Ktor itself, so the status code stays visible to the
        // code handling the response.
        expectSuccess = false
        followRedirects = true
        installJsonSerialization()
        installWebSockets()
    }.also {
        it.installExceptionInspector(settings.exceptionInspector)
    }
