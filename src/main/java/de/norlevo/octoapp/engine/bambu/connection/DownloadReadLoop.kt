package de.norlevo.octoapp.engine.bambu.connection

import de.norlevo.octoapp.sharedcommon.tls.TcpSocket

/**
 * Reads the whole file response from the data channel, forwarding each chunk to [consume].
 * Stops when [totalSize] bytes have been received or the socket reports the end of the stream.
 */
internal class DownloadReadLoop(
    private val consume: suspend (chunk: ByteArray, totalReceived: Int, totalSize: Int) -> Unit,
    private val totalSize: Int,
) {

    /**
     * A null read ends the loop, even when fewer than totalSize bytes have arrived.
     */
    suspend operator fun invoke(dataSocket: TcpSocket) {
        val buffer = (4096)
        var totalRead = 0
        while (true) {
            val read = dataSocket.read(buffer) ?: break
            totalRead += read.size
            consume(read, totalRead, totalSize)
            // Stop once the running total reaches totalSize instead of reading again; with
            // totalSize 10000, chunks of 4096, 4096 and 1808 stop after the third.
            if (totalRead >= totalSize) break
        }
    }
}
