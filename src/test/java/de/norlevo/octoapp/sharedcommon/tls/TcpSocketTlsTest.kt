package de.norlevo.octoapp.sharedcommon.tls

import kotlinx.coroutines.runBlocking
import org.bouncycastle.jce.X509Principal
import org.conscrypt.Conscrypt
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds

class TcpSocketTlsTest {

    private fun selfSigned(name: String): Pair<KeyPair, X509Certificate> {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        @Suppress("DEPRECATION")
        val cert = X509V3CertificateGenerator().apply {
            setSerialNumber(BigInteger.valueOf(42))
            setSubjectDN(X509Principal("CN=$name"))
            setIssuerDN(X509Principal("CN=$name"))
            setNotBefore(Date(System.currentTimeMillis() - 60_000))
            setNotAfter(Date(System.currentTimeMillis() + 3_600_000))
            setPublicKey(keys.public)
            setSignatureAlgorithm("SHA256withRSA")
        }.generate(keys.private)
        return keys to cert
    }

    private fun X509Certificate.pem() =
        "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(encoded) + "\n-----END CERTIFICATE-----\n"

    /**
     * A TLS echo server on 127.0.0.1 presenting the given certificate, serving one connection.
     */
    private fun echoServer(keys: KeyPair, cert: X509Certificate): SSLServerSocket {
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("server", keys.private, "pw".toCharArray(), arrayOf(cert))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "pw".toCharArray()) }
        val context = SSLContext.getInstance("TLS", Conscrypt.newProvider()).apply { init(kmf.keyManagers, null, null) }
        val server = context.serverSocketFactory.createServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()) as SSLServerSocket
        thread(isDaemon = true) {
            runCatching {
                server.accept().use { s ->
                    val buffer = ByteArray(5)
                    var read = 0
                    while (read < 5) read += s.getInputStream().read(buffer, read, 5 - read)
                    s.getOutputStream().write(buffer)
                    s.getOutputStream().flush()
                }
            }
        }
        return server
    }

    @Test
    fun `tls socket trusts only the given certificates`() = runBlocking<Unit> {
        val (keys, cert) = selfSigned("PRINTER0000000001")
        echoServer(keys, cert).use { server ->
            TcpSocketFactory.makeSocket().use { socket ->
                var seen: List<TlsCertificateInfo> = emptyList()
                socket.connect("127.0.0.1", server.localPort, TcpSocket.Protocol.Tls(listOf(cert.pem())), 5.seconds) { seen = it }
                socket.writeLine("hello")
                socket.flush()
                assertArrayEquals("hello".toByteArray(), socket.read(5))
                assertEquals("CN=PRINTER0000000001", seen.single().subject)
            }
        }

        val (otherKeys, otherCert) = selfSigned("SOMEONE ELSE")
        echoServer(otherKeys, otherCert).use { server ->
            TcpSocketFactory.makeSocket().use { socket ->
                assertThrows(SSLException::class.java) {
                    runBlocking { socket.connect("127.0.0.1", server.localPort, TcpSocket.Protocol.Tls(listOf(cert.pem())), 5.seconds) }
                }
            }
        }
    }
}
