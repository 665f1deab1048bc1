package de.norlevo.octoapp.base.network

import android.content.Context
import android.net.wifi.WifiManager
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.time.Duration
import kotlin.time.TimeSource

/**
 * Sends [searchPayload] by UDP to [port] of each of the comma separated [broadcastAddresses] and
 * reports each device whose reply [parseResponse] turns into a [Service], once per address, until
 * [discoveryTimeout] has passed. Replies that fail to parse are skipped.
 */
abstract class UpnpDiscovery(
    private val tag: String,
    private val context: Context,
    private val discoveryTimeout: Duration,
    private val searchPayload: String,
    private val port: Int,
    private val broadcastAddresses: String,
    private val parseResponse: (String, InetAddress) -> Service?,
) {

    suspend fun discover(callback: (Service) -> Unit) = withContext(Dispatchers.IO) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val lock = wifiManager?.createMulticastLock(tag)?.apply { acquire() }
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                val payload = searchPayload.encodeToByteArray()
                // The setting octoapp.discoveryAddress points discovery at one machine instead
                (System.getProperty("octoapp.discoveryAddress") ?: broadcastAddresses).split(",").map { InetAddress.getByName(it.trim()) }.forEach { address ->
                    socket.send(DatagramPacket(payload, payload.size, address, port))
                }

                val found = mutableSetOf<InetAddress>()
                val buffer = ByteArray(8 * 1024)
                val end = TimeSource.Monotonic.markNow() + discoveryTimeout
                while (end.hasNotPassedNow()) {
                    socket.soTimeout = (-end.elapsedNow()).inWholeMilliseconds.coerceAtLeast(1).toInt()
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (e: SocketTimeoutException) {
                        break
                    }
                    val response = packet.data.decodeToString(0, packet.length)
                    val service = try {
                        parseResponse(response, packet.address)
                    } catch (e: Exception) {
                        Napier.w(tag = tag, message = "Unable to parse response from ${packet.address}: ${e.message}")
                        null
                    }
                    if (service != null && found.add(service.address)) {
                        Napier.i(tag = tag, message = "Found ${service.label} at ${service.address}")
                        callback(service)
                    }
                }
            }
        } catch (e: Exception) {
            Napier.e(tag = tag, message = "Discovery failed", throwable = e)
        } finally {
            lock?.release()
        }
    }

    /**
     * A device that answered from [address]; [udid] identifies it where the reply names it.
     */
    data class Service(
        val address: InetAddress,
        val udid: String?,
        val friendlyName: String?,
    ) {
        val label get() = friendlyName ?: address.hostAddress ?: address.hostName
        val upnpId get() = udid
        val upnpHostname: String get() = address.hostName
    }

    companion object {
        /**
         * The value of header [name] in an SSDP reply, null if it has none.
         */
        fun header(response: String, name: String) = response.lineSequence()
            .map { it.split(":", limit = 2) }
            .firstOrNull { it.size == 2 && it[0].trim().equals(name, ignoreCase = true) }
            ?.get(1)?.trim()
    }
}
