package de.norlevo.octoapp.base.network

import android.content.Context
import android.net.wifi.WifiManager
import io.github.aakira.napier.Napier
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds devices on the LAN: sends [searchPayload] by UDP to [port] of each of the comma separated
 * [broadcastAddresses] and hands every reply that [parseResponse] turns into a [Service] to the
 * callback, until [discoveryTimeout] has passed.
 */
abstract class UpnpDiscovery(
    private val tag: String,
    private val context: Context,
    private val discoveryTimeout: Duration,
    private val searchPayload: String,
    private val port: Int,
    private val broadcastAddresses: String,
    private val parseResponse: (response: String, address: InetAddress) -> Service?,
) {

    data class Service(
        val address: InetAddress,
        val udid: String?,
        val friendlyName: String,
    )

    suspend fun discover(callback: (Service) -> Unit) = withContext(Dispatchers.IO) {
        // Some devices drop broadcast and multicast packets for apps that hold no multicast lock
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = wifi?.createMulticastLock(tag)?.apply {
            setReferenceCounted(false)
            acquire()
        }

        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                val payload = searchPayload.encodeToByteArray()
                broadcastAddresses.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { address ->
                    socket.send(DatagramPacket(payload, payload.size, InetAddress.getByName(address), port))
                }

                val end = TimeSource.Monotonic.markNow() + discoveryTimeout
                val buffer = ByteArray(8192)
                while (end.hasNotPassedNow()) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.soTimeout = (-end.elapsedNow()).inWholeMilliseconds.coerceAtLeast(1).toInt()
                    try {
                        socket.receive(packet)
                    } catch (e: SocketTimeoutException) {
                        break
                    }

                    val response = packet.data.decodeToString(0, packet.length)
                    try {
                        parseResponse(response, packet.address)?.let(callback)
                    } catch (e: Exception) {
                        Napier.w(tag = tag, message = "Unable to parse response from ${packet.address}: $response", throwable = e)
                    }
                }
            }
        } finally {
            lock?.release()
        }
    }
}
