/*
 * Checks whether a Centauri 2 printer can be reached before it is used. Addresses that are
 * OctoEverywhere URLs get an HTTP HEAD request. Local addresses first get a UDP discovery query,
 * which returns a serial number and lan_status. The MQTT broker is then connected to unless the
 * discovery supplied a serial number the settings lack. The lan_status is cached for one minute
 * behind a mutex, and a value of 0 stops every probe and recheck with a cloud-mode exception.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.centauri2.Centauri2EngineBuilder
import de.norlevo.octoapp.engine.centauri2.Constants
import de.norlevo.octoapp.engine.centauri2.connection.Centauri2MqttClient
import de.norlevo.octoapp.engine.centauri2.connection.createCentauri2MqttClient
import de.norlevo.octoapp.engine.centauri2.exceptions.Centauri2InCloudModeException
import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.head
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.url.isOctoEverywhereUrl
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.http.Url
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.BoundDatagramSocket
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import io.ktor.utils.io.core.ByteReadPacket
import io.ktor.utils.io.core.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * The lambda is called on each HTTP probe to get a client. `probe` rotates through the rotator
 * passed to it, while `recheckCloudMode` uses the one given here.
 */
internal class Centauri2ProbeApi(
    private val settings: Centauri2EngineBuilder.HttpClientSettings,
    private val httpClient: () -> HttpClient,
    private val baseUrlRotator: BaseUrlRotator,
) {

    private companion object {
        val LanStatusCacheDuration = 1.minutes
    }

    private data class UdpDiscoveryResponse(
        val sn: String?,
        val lanStatus: Int?,
    )

    /**
     * This is filled only when UDP discovery returns a non-blank serial number and
     * `settings.serialNumber` is blank.
     */
    var cachedSerialNumber: String? = null
        private set
    /**
     * The cached value is replaced by each UDP reply, even one without lan_status, which sets it
     * back to null. A failed query leaves both fields unchanged.
     */
    private var cachedLanStatus: Int? = null
    private var cachedLanStatusAt: TimeMark? = null
    /**
     * The mutex serialises cache reads and UDP queries, so concurrent probes never send parallel
     * discovery requests.
     */
    private val lanStatusMutex = Mutex()
    private val tag = "${settings.general.logTag}/Probe"

    // Re-reads the LAN status, bypassing the cache
    suspend fun recheckCloudMode() {
        // The returned response is discarded. The call matters only for the cloud-mode exception
        // it may throw.
        baseUrlRotator.request { baseUrl ->
            readLanStatus(baseUrl.url, forceRefresh = true)
        }
    }

    /**
     * The result is what the rotator yields from the block. An HTTP probe gives its status check,
     * a local probe gives true, and a swallowed error gives false.
     */
    suspend fun probe(baseUrlRotator: BaseUrlRotator, throwException: Boolean) =
        withContext(Dispatchers.sharedIO) {
            baseUrlRotator.request { baseUrl ->
                var udpResponse: UdpDiscoveryResponse? = null
                try {
                    if (baseUrl.url.isOctoEverywhereUrl()) {
                        // OctoEverywhere: probe HTTP endpoint
                        probeHttp(baseUrl)
                    } else {
                        // Local network: try UDP discovery first
                        udpResponse = readLanStatus(baseUrl.url, forceRefresh = false)
                        val sn = udpResponse?.sn
                        // MQTT is skipped only when discovery found a serial number and none is
                        // configured. With a configured serial number, the broker is always
                        // contacted.
                        if (udpResponse != null && settings.serialNumber.isBlank() && !sn.isNullOrBlank()) {
                            Napier.i("UDP discovery found SN: ${udpResponse.sn}", tag = tag)
                            cachedSerialNumber = udpResponse.sn
                        } else {
                            // Otherwise probe MQTT
                            connectMqtt(baseUrl.url)
                        }
                        // Reaching this line means the MQTT connect or the discovery succeeded,
                        // because `connectMqtt` throws on failure.
                        true
                    }
                } catch (e: Centauri2InCloudModeException) {
                    throw e
                } catch (e: InvalidApiKeyException) {
                    // The exception is rebuilt to carry the discovered serial number. That number
                    // is null when the cache was used and no query ran.
                    throw InvalidApiKeyException(e.webUrl, udpResponse?.sn)
                } catch (e: Exception) {
                    Napier.e("Probe failed", e, tag)
                    if (throwException) throw e
                    false
                }
            }
        }

    private suspend fun probeHttp(url: UrlWithHeaders): Boolean {
        Napier.i("Probing HTTP: ${url.url}", tag = tag)
        val client = httpClient()
        val status = client.head(url).status.value

        Napier.i("Probing HTTP result: $status", tag = tag)
        // Any 2xx or 3xx status counts as reachable. For example, 302 gives true and 404 gives
        // false.
        return status in 200..399
    }

    /**
     * Sends a UDP discovery request to the printer on port 52700 to read lan_status.
     * If lan_status is 0 (cloud mode), throws [Centauri2InCloudModeException].
     * Uses cached LAN status if the cache is less than 1 minute old, unless [forceRefresh] is true.
     *
     * @return the UDP discovery response, or null if the cached LAN status was used, the URL is an
     *  OctoEverywhere URL or UDP discovery failed.
     *  Throws [Centauri2InCloudModeException] if lan_status is 0 (cloud mode detected).
     */
    private suspend fun readLanStatus(url: Url, forceRefresh: Boolean): UdpDiscoveryResponse? {
        lanStatusMutex.withLock {
            // Skip UDP for OctoEverywhere URLs
            if (url.host.endsWith(".octoeverywhere.com")) {
                Napier.w(
                    "Centauri 2 LAN status check not possible via OctoEverywhere",
                    tag = tag
                )
                return null
            }

            // Refresh cache if expired, forced or missing
            var udpResponse: UdpDiscoveryResponse? = null
            val cachedAt = cachedLanStatusAt
            // Suppose the cache was set 30 seconds ago and `forceRefresh` is false. No query is
            // sent and null is returned, so `probe` falls through to MQTT even though the last
            // status was known.
            if (forceRefresh || cachedAt == null || cachedAt.elapsedNow() >= LanStatusCacheDuration) {
                // Fetch via UDP discovery on port 52700
                udpResponse = queryUdp(url.host)
                if (udpResponse != null) {
                    cachedLanStatus = udpResponse.lanStatus
                    cachedLanStatusAt = TimeSource.Monotonic.markNow()
                }
            }

            // Fail early if the printer is in cloud mode
            if (cachedLanStatus == 0) {
                val exception = Centauri2InCloudModeException(url)
                Napier.e("Centauri 2 is in cloud mode", exception, tag)
                // The inspector sees the exception before it is thrown to the caller.
                settings.exceptionInspector.inspect(exception)
                throw exception
            }

            return udpResponse
        }
    }

    /**
     * Validates MQTT connectivity to the printer by connecting to the MQTT broker
     * and then disconnecting.
     */
    private suspend fun connectMqtt(url: Url) {
        var client: Centauri2MqttClient? = null
        try {
            val host = url.host
            // When the URL names no port, the fixed MQTT port is used.
            val port = url.specifiedPort.takeIf { it > 0 } ?: Constants.Centauri2MqttPort
            // A blank access code is replaced by a fixed default.
            val accessCode = settings.accessCode.ifBlank { "123456" }
            Napier.i("Probing MQTT at $host:$port", tag = tag)
            client = createCentauri2MqttClient(
                host,
                url,
                port,
                accessCode,
                settings.general.timeouts.connectionTimeout.inWholeMilliseconds.toInt(),
                settings.general.timeouts.requestTimeout.inWholeMilliseconds.toInt(),
            )
            Napier.i("Probe successful", tag = tag)
        } finally {
            // If client creation throws, `client` stays null and the error reaches `probe`. Only a
            // created client is disconnected.
            client?.disconnect()
        }
    }

    /**
     * Both the selector and the socket are closed by `use` on every path, including early returns.
     */
    private suspend fun queryUdp(host: String): UdpDiscoveryResponse? = SelectorManager(Dispatchers.sharedIO).use { selectorManager ->
        val datagramSocket: BoundDatagramSocket
        try {
            // If the socket fails to bind, the result is null, which callers treat the same as no
            // reply.
            datagramSocket = aSocket(selectorManager).udp().bind()
        } catch (e: Exception) {
            Napier.w("UDP discovery failed (non-fatal)", e, tag = tag)
            return null
        }

        return datagramSocket.use { socket ->
            try {
                Napier.i("Trying UDP discovery at $host:52700", tag = tag)
                // A fixed JSON request is sent to the discovery port. One reply datagram is
                // expected.
                val request = """{"id":0,"method":7000}""".encodeToByteArray()
                socket.send(
                    Datagram(
                        packet = ByteReadPacket(request),
                        address = InetSocketAddress(host, Constants.Centauri2DiscoveryPort),
                    )
                )

                // A timeout throws an exception that the catch below turns into null, so a silent
                // printer costs at most three seconds.
                val response = withTimeout(3.seconds) {
                    socket.receive()
                }

                val responseText = response.packet.readBytes().decodeToString()
                val jsonObject = engineJson.decodeFromString<JsonObject>(responseText)
                // If the reply has no `result` object, a response with both fields null is still
                // returned. That clears any cached lan_status.
                val result = jsonObject["result"]?.jsonObject
                UdpDiscoveryResponse(
                    sn = result?.get("sn")?.jsonPrimitive?.content,
                    lanStatus = result?.get("lan_status")?.jsonPrimitive?.int,
                )
            } catch (e: Exception) {
                Napier.w("UDP discovery failed (non-fatal)", e, tag = tag)
                null
            }
        }
    }
}
