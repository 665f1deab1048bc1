/*
 * Checks whether a printer endpoint answers, trying base URLs through the rotator. HTTP and HTTPS
 * URLs get a HEAD request. Any other scheme starts an MQTT client in a child coroutine and waits,
 * up to the connection timeout, for the first of connected, disconnected or a thrown exception.
 * Depending on the caller's flag, failures either propagate or are logged and reported as false.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.bambu.BambuEngineBuilder
import de.norlevo.octoapp.engine.bambu.connection.BambuMqttClient
import de.norlevo.octoapp.engine.bambu.connection.MQTTClient
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.head
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.http.URLProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class BambuProbeApi(
    private val settings: BambuEngineBuilder.HttpClientSettings,
    private val httpClient: HttpClient,
    private val baseUrlRotator: BaseUrlRotator,
) {

    /**
     * The scope created here is the implicit receiver that probeMqtt launches its client job in.
     */
    suspend fun probe(throwException: Boolean) = withContext(Dispatchers.sharedIO) {
        baseUrlRotator.request { baseUrl ->
            try {
                when (baseUrl.url.protocol) {
                    URLProtocol.HTTP, URLProtocol.HTTPS -> probeHttp(baseUrl, throwException)
                    else -> probeMqtt(baseUrl, throwException)
                }
            } catch (e: Exception) {
                // With the flag set, the exception leaves the request lambda; otherwise it is
                // logged and this URL yields false.
                if (throwException) throw e
                Napier.e("Exception during probe", e, tag = "${settings.general.logTag}/Probe")
                false
            }.also { Napier.i("Probe result for $baseUrl: $it", tag = "${settings.general.logTag}/Probe") }
        }
    }

    private suspend fun probeHttp(url: UrlWithHeaders, throwException: Boolean): Boolean {
        Napier.i("Probing HTTP: $url", tag = "${settings.general.logTag}/Probe")
        val response = httpClient.head(url)
        Napier.i("Probing HTTP result: ${response.status.value}", tag = "${settings.general.logTag}/Probe")
        // Redirects count as reachable, so 301 passes while 404 or 500 fail.
        return response.status.value in 200..399
    }

    private suspend fun CoroutineScope.probeMqtt(url: UrlWithHeaders, throwException: Boolean): Boolean {
        Napier.i("Probing MQTT: $url", tag = "${settings.general.logTag}/Probe")

        var client: MQTTClient? = null
        // Null means no outcome yet; filterNotNull below waits for the first real value.
        val resultFlow = MutableStateFlow<Result<Unit>?>(null)

        try {
            // A disconnect still proves an MQTT host answered, so it counts as success just like a
            // connect.
            val mqtt = BambuMqttClient(
                url = url,
                settings = settings,
                onConnected = {
                    Napier.i("Received connected, indicating correct API key and host", tag = "${settings.general.logTag}/Probe")
                    resultFlow.emitOnce(Result.success(Unit))
                },
                onDisconnected = {
                    Napier.i("Received disconnected, indicating wrong API key but valid host", tag = "${settings.general.logTag}/Probe")
                    resultFlow.emitOnce(Result.success(Unit))
                }
            )
            client = mqtt
            // The client runs concurrently in a child of the caller's scope, so the wait below can
            // observe its callbacks.
            val job = launch(Dispatchers.sharedIO) {
                try {
                    mqtt.run()
                } catch (e: Exception) {
                    Napier.i("Caught exception", e, tag = "${settings.general.logTag}/Probe")
                    resultFlow.emitOnce(Result.failure(e))
                }
            }

            // If nothing arrives in time, withTimeout throws TimeoutCancellationException, which
            // the catch in probe treats like any other exception.
            val result = withTimeout(settings.general.timeouts.connectionTimeout) {
                resultFlow.filterNotNull().first()
            }
            // Stops the run loop once an outcome is known.
            job.cancel()

            return if (result.isSuccess) {
                true
            } else if (throwException) {
                throw result.exceptionOrNull() ?: IllegalStateException("Probe not success without exception")
            } else {
                false
            }

        } finally {
            // Runs on success, failure and timeout alike; client stays null if constructing
            // BambuMqttClient threw.
            client?.disconnect()
        }
    }

    // Only the first emitted value is kept, later ones are ignored
    private fun <T> MutableStateFlow<T>.emitOnce(value: T) = update { it ?: value }
}
