/*
 * Creates the Ktor client used for HTTP on Bambu printers: a default client from the general
 * settings with JSON and websockets installed, plus the exception inspector from the settings.
 */
package de.norlevo.octoapp.engine.bambu.http

import de.norlevo.octoapp.engine.bambu.BambuEngineBuilder
import de.norlevo.octoapp.engine.octoprint.http.installExceptionInspector
import de.norlevo.octoapp.engine.octoprint.http.installJsonSerialization
import de.norlevo.octoapp.engine.octoprint.http.installWebSockets
import de.norlevo.octoapp.sharedcommon.http.DefaultHttpClient
import io.ktor.client.HttpClient

/**
 * For the HTTP probe and the OctoEverywhere MQTT proxy (a websocket).
 */
internal fun createBambuHttpClient(settings: BambuEngineBuilder.HttpClientSettings): HttpClient =
    DefaultHttpClient(settings.general) {
        // Non-2xx responses do not throw, so callers read the status themselves.
        expectSuccess = false
        followRedirects = true
        installJsonSerialization()
        installWebSockets()
    }.also {
        it.installExceptionInspector(settings.exceptionInspector)
    }
