/*
 * Streams a printer's camera as decoded frames over a TLS socket. connect returns a cold flow that
 * emits Loading, opens the socket, sends the packet from loginPacket, then reads frames in an
 * endless loop. Each frame is a 16-byte header and the JPEG it announces, both read through
 * readExactly, decoded with the shared JpegCoder and emitted as a Frame with its rate. The flow
 * runs on the shared IO dispatcher. The socket is closed when collection stops or a read fails,
 * and the error reaches the collector.
 */
package de.norlevo.octoapp.sharedexternalapis.bambulab

import android.graphics.Bitmap
import de.norlevo.octoapp.sharedcommon.Constants
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import de.norlevo.octoapp.sharedcommon.tls.TcpSocket
import de.norlevo.octoapp.sharedcommon.tls.TcpSocketFactory
import de.norlevo.octoapp.sharedexternalapis.mjpeg.JpegCoder
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The JPEG camera of the Bambu Lab printers without RTSP: over TLS (trusting
 * Constants.bambuTlsCert) the app sends an 80-byte login (user and access code), then the
 * printer sends frames, each a 16-byte header whose first 4 bytes (little endian) give the size
 * of the JPEG that follows.
 */
class BambuLabJpegWebcamConnection {

    private val tag = "BambuLabJpegWebcam"
    /**
     * With no maxImageSize and lowQuality off, each frame is decoded at full size as ARGB 8888.
     */
    private val coder = JpegCoder(lowQuality = false, logTag = "$tag/JPEG", maxImageSize = null)

    fun connect(host: String, port: Int, user: String, accessCode: String): Flow<State> = flow {
        emit(State.Loading)
        TcpSocketFactory.makeSocket().use { socket ->
            socket.connect(host, port, TcpSocket.Protocol.Tls(Constants.bambuTlsCert), 10.seconds)
            socket.write(loginPacket(user, accessCode))
            socket.flush()
            Napier.i(tag = tag, message = "Connected to $host:$port")

            // Starts at connect time, so the first frame's interval also covers the login and the
            // first read.
            var last = Clock.System.now()
            while (true) {
                val header = socket.readExactly(16)
                // Only the first 4 of the 16 header bytes are used; the other 12 are read and
                // dropped.
                val size = ByteBuffer.wrap(header, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
                // Checked before the payload buffer is allocated, so a zero, negative or
                // larger-than-16-MiB size ends the flow with an IOException.
                if (size <= 0 || size > MaxFrameSize) throw IOException("Invalid frame size $size")
                val jpeg = socket.readExactly(size)
                val now = Clock.System.now()
                val interval = now - last
                last = now
                emit(
                    State.Frame(
                        image = coder.decode(jpeg, jpeg.size),
                        fps = if (interval.isPositive()) 1000f / interval.inWholeMilliseconds.coerceAtLeast(1) else 0f,
                        interval = interval,
                    )
                )
            }
        }
    }.flowOn(Dispatchers.sharedIO)

    /**
     * The buffer is 80 bytes: four 4-byte ints (16) plus two 32-byte fields. copyOf pads the UTF-8
     * bytes of user and access code with zeros, or cuts them at 32 bytes.
     */
    private fun loginPacket(user: String, accessCode: String) = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN).apply {
        putInt(0x40)
        putInt(0x3000)
        putInt(0)
        putInt(0)
        put(user.encodeToByteArray().copyOf(32))
        put(accessCode.encodeToByteArray().copyOf(32))
    }.array()

    /**
     * read may return fewer bytes than asked for, so chunks are copied in until the buffer is
     * full. For example, 100 bytes may arrive as 60 then 40. A null chunk means the stream ended
     * and becomes an IOException.
     */
    private suspend fun TcpSocket.readExactly(size: Int): ByteArray {
        val out = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val chunk = read(size - offset) ?: throw IOException("Camera stream ended")
            chunk.copyInto(out, offset)
            offset += chunk.size
        }
        return out
    }

    sealed class State {
        data object Loading : State()
        data class Frame(val image: Bitmap, val fps: Float, val interval: Duration) : State()
    }

    private companion object {
        /**
         * 16 * 1024 * 1024 = 16777216 bytes.
         */
        const val MaxFrameSize = 16 * 1024 * 1024
    }
}
