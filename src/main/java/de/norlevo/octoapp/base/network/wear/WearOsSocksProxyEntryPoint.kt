/*
 * Forwards raw bytes between local TCP clients on a Wear OS watch and a nearby Wearable node that
 * advertises the socks capability. Construction starts two things: a node search that reruns on
 * each capability change, and an accept loop on a loopback port that restarts after failures. The
 * node id in socksNodeIdFlow gates both getSocketAddress and the opening of channels. Each
 * accepted socket gets its own coroutine, one channel, two pool tasks copying one direction each,
 * and a shared last-IO timestamp. An idle watchdog and the session cap in activeSockets both read
 * that timestamp.
 */
package de.norlevo.octoapp.base.network.wear

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.Wearable
import de.norlevo.octoapp.base.ext.blockingAwait
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.base.utils.closeQuietly
import de.norlevo.octoapp.base.utils.requireString
import io.github.aakira.napier.Napier
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class WearOsSocksProxyEntryPoint(
    context: Context,
) {

    private val tag = "WearOsSocksProxyEntryPoint"
    private val capabilityClient = Wearable.getCapabilityClient(context)
    private val channelClient = Wearable.getChannelClient(context)
    private val socksCapability = requireString("rpc_capability___socks_proxy")
    private val socksChannelPath = requireString("rpc_channel_path___socks_proxy")
    /**
     * Null until a reachable nearby node is found, and set back to null when a later search finds
     * none.
     */
    private val socksNodeIdFlow = MutableStateFlow<String?>(null)
    /**
     * Reassigned each time runEntryPoint binds a new server socket, so the port changes after a
     * restart.
     */
    private var proxySocketAddress: InetSocketAddress? = null
    private val ioThreadPool = Executors.newCachedThreadPool()
    /**
     * Each socket is paired with its last IO time in epoch millis. Changes go through update,
     * which may rerun its lambda under contention.
     */
    private val activeSockets = MutableStateFlow(emptyList<Pair<Socket, AtomicLong>>())
    private var channelCounter = 0

    // Random per-instance prefix for channel paths
    private val channelIdBase = UUID.randomUUID().toString().split("-").first()

    init {
        require(context.packageManager.hasSystemFeature("android.hardware.type.watch")) {
            "This class should only be run on Wear OS watches!"
        }
        startForever()
        searchSocksNode()
        capabilityClient.addListener({
            searchSocksNode()
        }, socksCapability)
    }

    fun getSocketAddress() = proxySocketAddress.takeIf { socksNodeIdFlow.value != null }

    /**
     * The postfix increment is taken under the lock, so paths are unique per instance and run
     * socksChannelPath/prefix/0, then /1, and so on.
     */
    private fun nextChannelPath() = listOf(socksChannelPath, channelIdBase, synchronized(this) { channelCounter++ }.toString()).joinToString("/")

    private fun searchSocksNode() = appScope.launch(Dispatchers.IO) {
        Napier.d(tag = tag, message = "Selecting for socks proxy node")
        capabilityClient
            .getCapability(socksCapability, CapabilityClient.FILTER_REACHABLE)
            .blockingAwait()
            .nodes
            .firstOrNull { it.isNearby }
            .let {
                socksNodeIdFlow.value = it?.id
                Napier.d(tag = tag, message = "Now using ${socksNodeIdFlow.value} as proxy exit point")
            }
    }

    /**
     * After an exception, runEntryPoint is rerun following a 1 s pause. Cancellation of appScope
     * ends the loop.
     */
    private fun startForever() = appScope.launch(Dispatchers.IO) {
        while (isActive) {
            try {
                runEntryPoint()
            } catch (e: Exception) {
                Napier.e(tag = tag, message = "Socks entry point crashed", throwable = e)
                delay(1000)
            }
        }
    }

    private suspend fun runEntryPoint() = withContext(Dispatchers.IO) {
        // Setup server socket
        val localhost = InetAddress.getByName(null)
        // Port 0 lets the OS choose a free port. Binding to loopback limits clients to this
        // device.
        val serverSocket = ServerSocket(0, 0, localhost)
        Napier.i(tag = tag, message = "Waiting for incoming proxy connections on ${serverSocket.localPort}")
        proxySocketAddress = InetSocketAddress(localhost, serverSocket.localPort)

        try {
            while (isActive) {
                val socket = serverSocket.accept()

                // Limit concurrent sessions, closing the ones with the oldest IO first
                val toClose = mutableListOf<Socket>()
                activeSockets.update { sockets ->
                    toClose.clear()
                    sockets.toMutableList().apply {
                        // Trimming runs before connectChannel registers the new socket, which is
                        // added asynchronously.
                        while (size > MAX_ACTIVE_SESSIONS) {
                            Napier.i(tag = tag, message = "Too many active sessions, closing oldest: ")
                            // The smallest timestamp is the session whose last read or write is
                            // furthest in the past.
                            val toRemove = minBy { it.second.get() }
                            remove(toRemove)
                            toClose.add(toRemove.first)
                        }
                    }
                }
                // Sockets are closed outside update so that side effects never run inside a
                // retried lambda.
                toClose.forEach { closeQuietly(it) }

                // Returns as soon as the coroutine is launched, so accept is called again right
                // away.
                connectChannel(socket)
            }
        } finally {
            // Runs on cancellation or accept failure. startForever then binds a new socket on a
            // new port.
            closeQuietly(serverSocket)
        }
    }

    private fun connectChannel(socket: Socket) = appScope.launch(Dispatchers.IO) {
        val lastIoOperationTime = AtomicLong(System.currentTimeMillis())
        // Registered before a node or channel exists, so sessions still waiting for a node count
        // toward the cap.
        activeSockets.update { it + (socket to lastIoOperationTime) }

        var channel: ChannelClient.Channel? = null
        try {
            // The 10 s limit covers both waiting for a node and opening the channel. On timeout,
            // the exception is caught below and the finally block closes the socket.
            withTimeout(10000) {
                // Connect to remote
                val node = socksNodeIdFlow.filterNotNull().first()
                Napier.v(tag = tag, message = "Creating proxy channel for port ${socket.localPort} to $node")

                channel = channelClient.openChannel(node, nextChannelPath()).blockingAwait()
                Napier.i(tag = tag, message = "[${channel?.path}] Proxy session started, ${activeSockets.value.size} now active")
                channel
            }

            // Copies bytes read from the socket into the channel's output stream until the socket
            // reaches end of stream.
            val channelInputThread = ioThreadPool.submit {
                val channelOutputStream = channelClient.getOutputStream(channel!!).let(Tasks::await)
                Napier.v(tag = tag, message = "[${channel?.path}] Copying channel input to socket output")
                socket.getInputStream().copyTo(channelOutputStream, lastIoOperationTime)
            }

            // Copies bytes from the channel's input stream to the socket until the channel reaches
            // end of stream.
            val channelOutputThread = ioThreadPool.submit {
                val channelInputStream = channelClient.getInputStream(channel!!).let(Tasks::await)
                Napier.v(tag = tag, message = "[${channel?.path}] Copying socket input to channel output")
                channelInputStream.copyTo(socket.getOutputStream(), lastIoOperationTime)
            }

            Napier.d(tag = tag, message = "[${channel?.path}] Copying input/output from socket to channel")
            if (!isActive) return@launch

            // The watchdog polls every 5 s. With the last IO 21 s ago, 21 > 20 and the session is
            // killed. At exactly 20 s it survives one more poll.
            delay(5000)
            do {
                val secondsSinceLastIo = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastIoOperationTime.get())
                when {
                    secondsSinceLastIo > SOCKET_ACTIVITY_THRESHOLD_SECS -> {
                        Napier.d(message = "[${channel?.path}] No activity on socket for ${SOCKET_ACTIVITY_THRESHOLD_SECS}s, killing channel")
                        closeQuietly(socket)
                        // Closing the socket already breaks the socket-side reads. cancel(true)
                        // also interrupts both pool threads.
                        channelInputThread.cancel(true)
                        channelOutputThread.cancel(true)
                        break
                    }

                    else -> {
                        Napier.v(tag = tag, message = "[${channel?.path}] Still active, last IO ${secondsSinceLastIo}s ago")
                        if (!isActive) break
                        delay(5000)
                    }
                }
            } while (true)
        } catch (e: Exception) {
            Napier.e(tag = tag, message = "[${channel?.path}] Failure in socks proxy channel, closing socket")
        } finally {
            // Runs on every exit, including timeout and cancellation, so the socket, the channel
            // and its activeSockets entry are always released.
            closeQuietly(socket)
            channel?.let { channelClient.close(it) }
            activeSockets.update { sockets -> sockets.filterNot { it.first == socket } }
            Napier.i(tag = tag, message = "[${channel?.path}] Closing proxy channel, ${activeSockets.value.size} still active")
        }
    }

    /**
     * A blocking copy that flushes after each chunk so small messages are forwarded at once. It
     * stamps the shared time after every write, so traffic in either direction keeps the session
     * out of the idle check.
     */
    private fun InputStream.copyTo(out: OutputStream, lastIoOperationTime: AtomicLong) {
        val buf = ByteArray(8192)
        var read = read(buf)
        while (read >= 0) {
            out.write(buf, 0, read)
            out.flush()
            lastIoOperationTime.set(System.currentTimeMillis())
            read = read(buf)
        }
    }

    companion object {
        /**
         * Compared in whole seconds with a strict greater-than in connectChannel.
         */
        private const val SOCKET_ACTIVITY_THRESHOLD_SECS = 20
        private const val MAX_ACTIVE_SESSIONS = 32
    }
}
