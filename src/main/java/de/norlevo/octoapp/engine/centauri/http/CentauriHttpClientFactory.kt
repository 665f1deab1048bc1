/*
 * Builds the Ktor client for the Centauri printer from the shared default client with JSON
 * serialization and WebSockets. It then adds the exception inspector, basic auth and the Elegoo
 * 500-to-exception interceptor on top.
 */
package de.norlevo.octoapp.engine.centauri.http

import de.norlevo.octoapp.engine.centauri.CentauriEngineBuilder
import de.norlevo.octoapp.engine.octoprint.http.installExceptionInspector
import de.norlevo.octoapp.engine.octoprint.http.installJsonSerialization
import de.norlevo.octoapp.engine.octoprint.http.installWebSockets
import de.norlevo.octoapp.sharedcommon.http.DefaultHttpClient
import de.norlevo.octoapp.sharedcommon.http.HttpExceptionGenerator
import de.norlevo.octoapp.sharedcommon.http.framework.installBasicAuthInterceptorPlugin
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine

private val generator = HttpExceptionGenerator()

/**
 * With expectSuccess set to false, Ktor does not throw on non-2xx statuses itself, so a 500
 * reaches the Elegoo interceptor, which reads the body to pick the exception. Redirects are
 * followed automatically.
 */
fun createElegooHttpClient(
    engine: HttpClientEngine? = null,
    settings: CentauriEngineBuilder.HttpClientSettings,
): HttpClient = DefaultHttpClient(
    settings = settings.general,
    engine = engine,
    additionalBlock = {
        expectSuccess = false
        followRedirects = true

        installJsonSerialization()
        installWebSockets()
    }
).apply {
    installExceptionInspector(settings.exceptionInspector)
    installBasicAuthInterceptorPlugin()
    installElegooPrintGenerateExceptionInterceptorPlugin()
}
