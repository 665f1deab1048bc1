/*
 * Stands in for Play services' Wearable capability and channel clients under Robolectric: the only
 * node is the phone, and a channel to it is a loopback TCP socket to a server that echoes back
 * what it gets, not the data layer.
 */
package stubs.wearable

import android.content.Context
import android.os.Parcel
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Play services' Wearable data layer, whose service is absent under
 * Robolectric: the capability and channel clients the app asks [Wearable] for, with the calls it
 * makes. The one node there may be is [phone]: nearby, with its capabilities; a channel opened to it
 * is a TCP connection to the phone's exit on 127.0.0.1, which keeps what it gets and answers it
 * back. A test puts it in place of [Wearable]'s clients with
 * `@Config(shadows = [WearableStandIn.Shadow::class], instrumentedPackages = ["com.google.android.gms.wearable"])`.
 */
object WearableStandIn {

    /** The nearby node, or null while there is none; a change is told to the capability listeners. */
    @Volatile
    var phone: Phone? = null
        set(value) {
            field = value
            // Every registered listener is told on each assignment, whatever capability it asked
            // for and even when the nodes did not change, whereas Play services reports only
            // actual changes.
            listeners.forEach { (listener, name) -> listener.onCapabilityChanged(capability(name)) }
        }

    /** The capability queries answered so far. */
    val capabilityQueries = AtomicInteger()

    private val listeners = CopyOnWriteArrayList<Pair<CapabilityClient.OnCapabilityChangedListener, String>>()

    private fun capability(name: String): CapabilityInfo = object : CapabilityInfo {
        private val nodes = setOfNotNull(phone?.takeIf { name in it.capabilities })
        override fun getName() = name
        override fun getNodes(): Set<Node> = nodes
    }

    /**
     * Throws where Play services would carry out the call, so removing a listener, sending a file
     * or registering a channel callback fails in this stub.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not used by the app")

    @Implements(Wearable::class)
    class Shadow {
        companion object {
            @JvmStatic
            @Implementation
            fun getCapabilityClient(context: Context): CapabilityClient = Capabilities(context)

            @JvmStatic
            @Implementation
            fun getChannelClient(context: Context): ChannelClient = Channels(context)
        }
    }

    /** A phone with [capabilities], whose exit takes the channels' connections. */
    class Phone(val capabilities: Set<String>) : Node, Closeable {
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        private val receivedBytes = ByteArrayOutputStream()

        /** What the exit got, over all connections. */
        val received get() = synchronized(receivedBytes) { receivedBytes.toString(Charsets.UTF_8) }

        init {
            thread(isDaemon = true, name = "wearable-exit") {
                while (!server.isClosed) {
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { socket.use { answer(it.getInputStream(), it.getOutputStream()) } }
                }
            }
        }

        private fun answer(input: InputStream, output: OutputStream) {
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer).takeIf { it >= 0 } ?: return
                synchronized(receivedBytes) { receivedBytes.write(buffer, 0, read) }
                output.write(buffer, 0, read)
                output.flush()
            }
        }

        fun connect() = Socket(InetAddress.getLoopbackAddress(), server.localPort)

        override fun getId() = "phone"
        override fun getDisplayName() = "Phone"
        override fun isNearby() = true
        override fun close() = server.close()
    }

    private class Capabilities(context: Context) : CapabilityClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        /**
         * The filter argument is ignored and the task is already complete, whereas Play services
         * with FILTER_REACHABLE leaves out nodes that are not reachable.
         */
        override fun getCapability(name: String, filter: Int): Task<CapabilityInfo> =
            Tasks.forResult(capability(name)).also { capabilityQueries.incrementAndGet() }

        override fun addListener(listener: OnCapabilityChangedListener, capability: String): Task<Void> {
            listeners += listener to capability
            return Tasks.forResult(null)
        }

        override fun addListener(listener: OnCapabilityChangedListener, uri: android.net.Uri, filter: Int) = unsupported()
        override fun addLocalCapability(capability: String) = unsupported()
        override fun getAllCapabilities(filter: Int) = unsupported()
        override fun removeListener(listener: OnCapabilityChangedListener) = unsupported()
        override fun removeListener(listener: OnCapabilityChangedListener, capability: String) = unsupported()
        override fun removeLocalCapability(capability: String) = unsupported()
    }

    private class OpenChannel(private val nodeId: String, private val path: String, val socket: Socket) : ChannelClient.Channel {
        override fun getNodeId() = nodeId
        override fun getPath() = path
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(nodeId)
            dest.writeString(path)
        }
    }

    private class Channels(context: Context) : ChannelClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        override fun openChannel(nodeId: String, path: String): Task<ChannelClient.Channel> {
            val node = phone?.takeIf { it.id == nodeId } ?: return Tasks.forException(IllegalStateException("No node $nodeId"))
            return Tasks.forResult(OpenChannel(nodeId, path, node.connect()))
        }

        override fun getInputStream(channel: ChannelClient.Channel): Task<InputStream> = Tasks.forResult((channel as OpenChannel).socket.getInputStream())
        override fun getOutputStream(channel: ChannelClient.Channel): Task<OutputStream> = Tasks.forResult((channel as OpenChannel).socket.getOutputStream())
        override fun close(channel: ChannelClient.Channel): Task<Void> {
            (channel as OpenChannel).socket.close()
            return Tasks.forResult(null)
        }

        override fun close(channel: ChannelClient.Channel, errorCode: Int) = unsupported()
        override fun receiveFile(channel: ChannelClient.Channel, uri: android.net.Uri, append: Boolean) = unsupported()
        override fun registerChannelCallback(callback: ChannelCallback) = unsupported()
        override fun registerChannelCallback(channel: ChannelClient.Channel, callback: ChannelCallback) = unsupported()
        override fun sendFile(channel: ChannelClient.Channel, uri: android.net.Uri) = unsupported()
        override fun sendFile(channel: ChannelClient.Channel, uri: android.net.Uri, offset: Long, length: Long) = unsupported()
        override fun unregisterChannelCallback(callback: ChannelCallback) = unsupported()
        override fun unregisterChannelCallback(channel: ChannelClient.Channel, callback: ChannelCallback) = unsupported()
    }
}
