/*
 * Opens plain or TLS TCP connections on blocking java.net sockets and exposes them through the
 * suspending TcpSocket interface, running every blocking call on Dispatchers.IO. The factory hands
 * out AndroidTcpSocket instances. A caller connects once, then writes, flushes and reads, and
 * finally closes, after which the same instance can connect again. For TLS, the SSLContext is
 * built from the protocol's server certificates on first use and stored back on the protocol
 * object, so later connections reuse it and skip the certificate report.
 */
package de.norlevo.octoapp.sharedcommon.tls

import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.internal.closeQuietly
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.time.Duration

object TcpSocketFactory {

    fun makeSocket(): TcpSocket = AndroidTcpSocket()
    fun makeSocket(engine: TcpSocketEngine): TcpSocket = AndroidTcpSocket()

    class AndroidTcpSocket : TcpSocket {
        private val logTag = "TlsSocket"
        private var socket: Socket? = null

        private var currentMutableProtocol: TcpSocket.Protocol? = null
        // Set by whichever connect path runs, so reading it before any connect throws.
        override val currentProtocol get() = requireNotNull(currentMutableProtocol) { "Not connected" }

        override suspend fun connect(
            host: String,
            port: Int,
            protocol: TcpSocket.Protocol,
            timeout: Duration,
            onCertificates: ((certificates: List<TlsCertificateInfo>) -> Unit)?
        ) = withContext(Dispatchers.IO) {
            // A second connect on an open instance fails with IllegalArgumentException; close()
            // clears the socket so the instance can connect again.
            require(socket == null) { "Already connected" }

            when (protocol) {
                TcpSocket.Protocol.Plain -> connectPlain(host, port, timeout)
                is TcpSocket.Protocol.Tls -> connectTls(host, port, protocol, timeout, onCertificates)
            }
        }

        private fun connectPlain(host: String, port: Int, timeout: Duration) {
            currentMutableProtocol = TcpSocket.Protocol.Plain
            val s = Socket()
            s.connect(InetSocketAddress(host, port), timeout.inWholeMilliseconds.toInt())
            // The same duration bounds both the connect and each later blocking read, which then
            // throws SocketTimeoutException.
            s.soTimeout = timeout.inWholeMilliseconds.toInt()
            socket = s
        }

        private fun connectTls(
            host: String,
            port: Int,
            protocol: TcpSocket.Protocol.Tls,
            timeout: Duration,
            onCertificates: ((List<TlsCertificateInfo>) -> Unit)?
        ) {
            // An SSLContext left on the protocol by an earlier connection is reused; otherwise one
            // is built from the protocol's serverCertificates.
            val sslContext = (protocol.tlsContext as? SSLContext)
                ?: TrustedRootSslContextFactory.createSslContext(protocol.serverCertificates)
            // True only when the context came from the protocol, since a freshly created one is
            // not yet stored there.
            val contextIsCached = protocol.tlsContext == sslContext
            protocol.tlsContext = sslContext
            currentMutableProtocol = protocol

            val s = sslContext.socketFactory.createSocket() as SSLSocket
            // Stored before connecting, so close() still releases the socket if connect or the
            // handshake throws.
            socket = s
            s.soTimeout = timeout.inWholeMilliseconds.toInt()

            s.connect(InetSocketAddress(host, port), timeout.inWholeMilliseconds.toInt())

            // Certificates are only inspected when a fresh context was created for this connection
            if (!contextIsCached) {
                // Handshaking explicitly makes the peer certificates available now; with a cached
                // context the handshake instead happens on the first read or write.
                s.startHandshake()
                val certificates = logServerCertificates(s)
                onCertificates?.invoke(certificates)
            }
        }

        override suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
            val s = requireNotNull(socket) { "Not connected" }
            s.getOutputStream().write(bytes)
        }

        override suspend fun flush() = withContext(Dispatchers.IO) {
            val s = requireNotNull(socket) { "Not connected" }
            s.getOutputStream().flush()
        }

        override suspend fun read(size: Int): ByteArray? = withContext(Dispatchers.IO) {
            val buffer = ByteArray(size)
            var offset = 0

            // Keeps reading until the buffer is full or the stream reports its end (-1), so a
            // partial arrival is topped up by later bytes.
            do {
                val s = requireNotNull(socket) { "Not connected" }
                val read = s.getInputStream().read(buffer, offset, size - offset)
                offset += read.coerceAtLeast(0)
            } while (offset < size && read > 0)

            // For example, size 4 with 3 bytes before the end of the stream yields a 3-byte copy;
            // no bytes, or size 0, yields null.
            when {
                offset <= 0 -> null
                offset < size -> buffer.copyOfRange(0, offset)
                else -> buffer
            }
        }

        private fun logServerCertificates(socket: SSLSocket): List<TlsCertificateInfo> {
            // Non-X509 entries are included in the logged count but dropped from the returned
            // list.
            val certs = socket.session.peerCertificates
            Napier.v(tag = logTag) { "Server presented ${certs.size} certificate(s):" }

            return certs.mapIndexedNotNull { index, certificate ->
                val cert = certificate as? X509Certificate
                if (cert != null) {
                    Napier.v(tag = logTag) { "  [$index] Subject:    ${cert.subjectX500Principal}" }
                    Napier.v(tag = logTag) { "  [$index] Issuer:     ${cert.issuerX500Principal}" }
                    Napier.v(tag = logTag) { "  [$index] Serial:     ${cert.serialNumber.toString(16)}" }
                    Napier.v(tag = logTag) { "  [$index] Valid from: ${cert.notBefore}" }
                    Napier.v(tag = logTag) { "  [$index] Valid to:   ${cert.notAfter}" }
                    Napier.v(tag = logTag) { "  [$index] SigAlg:     ${cert.sigAlgName}" }
                    TlsCertificateInfo(
                        subject = cert.subjectX500Principal.name,
                        issuer = cert.issuerX500Principal.name,
                        validFrom = cert.notBefore.toString(),
                        validTo = cert.notAfter.toString(),
                        serial = cert.serialNumber.toString(16)
                    )
                } else {
                    null
                }
            }
        }

        private fun isHealthy(socket: Socket) = socket.isOutputShutdown.not() && socket.isInputShutdown.not() && socket.isConnected

        override fun close() {
            socket?.closeQuietly()
            socket = null
        }
    }

}
