package de.norlevo.octoapp.engine.bambu.connection

import de.norlevo.octoapp.sharedcommon.tls.TcpSocket

/** Feeds the chunks produced by [source] to the given data socket, then flushes it. */
internal class UploadSource(
    private val source: suspend (sink: suspend (ByteArray) -> Unit) -> Unit,
) {
    suspend operator fun invoke(dataSocket: TcpSocket) {
        source(UploadChunkWriter(dataSocket)::invoke)
        // The flush runs only after source returns, so if source throws, nothing is flushed.
        dataSocket.flush()
    }
}
