package de.norlevo.octoapp.engine.bambu.connection

import de.norlevo.octoapp.sharedcommon.tls.TcpSocket

/**
 * Writes each upload chunk to the data socket.
 */
internal class UploadChunkWriter(private val dataSocket: TcpSocket) {
    suspend operator fun invoke(bytes: ByteArray) {
        // Chunks go out in call order, and flushing is left to the caller.
        dataSocket.write(bytes)
    }
}
