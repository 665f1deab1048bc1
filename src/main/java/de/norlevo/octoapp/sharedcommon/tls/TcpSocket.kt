package de.norlevo.octoapp.sharedcommon.tls

import java.io.Closeable
import kotlin.time.Duration

/**
 * A raw TCP connection, plain or TLS, for the printers' own protocols (MQTT, FTP, camera).
 */
interface TcpSocket : Closeable {

    /**
     * The protocol of the connection; a TLS protocol then holds the context to reuse for a second
     * connection to the same host (e.g. an FTP data channel).
     */
    val currentProtocol: Protocol

    /**
     * [onCertificates] gets the server's certificates after the TLS handshake.
     */
    suspend fun connect(
        host: String,
        port: Int,
        protocol: Protocol,
        timeout: Duration,
        onCertificates: ((certificates: List<TlsCertificateInfo>) -> Unit)? = null,
    )

    suspend fun write(bytes: ByteArray)

    suspend fun flush()

    /**
     * Up to [size] bytes; fewer when the stream ends; null once it has ended.
     */
    suspend fun read(size: Int): ByteArray?

    sealed class Protocol {
        data object Plain : Protocol()

        /**
         * TLS trusting only [serverCertificates] (PEM), or the system's CAs if empty.
         */
        class Tls(val serverCertificates: List<String>) : Protocol() {
            var tlsContext: Any? = null
        }
    }
}
