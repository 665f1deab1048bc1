/*
 * Builds TLS contexts on the Conscrypt provider. Each context trusts only the supplied certificate
 * strings or, when the list is empty, the platform's default trust store. Loading the object puts
 * Conscrypt first among security providers before any context is built. Every context gets a fresh
 * session cache keyed by host alone. A certificate that fails to parse is logged and rethrown as
 * IllegalStateException.
 */
package de.norlevo.octoapp.sharedcommon.tls

import io.github.aakira.napier.Napier
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.conscrypt.Conscrypt
import org.conscrypt.SSLClientSessionCache

object TrustedRootSslContextFactory {
    init {
        // Register Conscrypt as the highest priority security provider
        Security.insertProviderAt(Conscrypt.newProvider(), 1)
    }

    fun createSslContext(certificates: List<String>): SSLContext {
        // Naming the provider makes this fail if Conscrypt is absent; the init block registers it
        // first.
        val sslContext = SSLContext.getInstance("TLS", "Conscrypt")
        // A new cache per call keeps session data from being shared between contexts.
        Conscrypt.setClientSessionCache(sslContext, HostOnlyCache())

        // Null also comes back when the factory yields no X509TrustManager, so that case falls
        // through to the defaults too.
        val trustManager = buildBambuTrustManager(certificates)
        if (trustManager != null) {
            sslContext.init(null, arrayOf(trustManager), SecureRandom())
        } else {
            val trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm(),
            )
            // A null KeyStore makes the factory use the system default trust store.
            trustManagerFactory.init(null as KeyStore?)
            sslContext.init(null, trustManagerFactory.trustManagers, SecureRandom())
        }
        return sslContext
    }


    /**
     * Builds a trust manager that trusts the given certificates,
     * or returns null if no certificates are given
     */
    @Throws(Exception::class)
    private fun buildBambuTrustManager(certificates: List<String>): X509TrustManager? {

        // No certificates given, the default trust managers are used
        if (certificates.isEmpty()) return null

        // Parse certificates
        val certs = try {
            CertificateFactory.getInstance("X.509").run {
                // One unparsable string fails the whole list, so no partial trust set is built.
                certificates
                    .map { it.toByteArray() }
                    .map { generateCertificate(ByteArrayInputStream(it)) as X509Certificate }
            }
        } catch (e: Exception) {
            Napier.e(tag = logTag, message = "Failed to parse trusted certificate", throwable = e)
            throw IllegalStateException("Failed to parse Bambu trusted certificate", e)
        }

        // Create keystore and add any certificates to the trust store
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // Loading with nulls creates an empty keystore; setCertificateEntry throws before a
            // load.
            load(null, null)
            // Aliases come from list positions (ca0, ca1, …), so identical certificates still get
            // separate entries.
            certs.forEachIndexed { index, cert ->
                setCertificateEntry("ca$index", cert)
            }
        }

        // Create a trust manager
        return TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(ks) }
            .trustManagers
            .filterIsInstance<X509TrustManager>()
            .firstOrNull()
    }

    private class HostOnlyCache : SSLClientSessionCache {
        private val map = ConcurrentHashMap<String, ByteArray>()

        /**
         * The port is ignored, so host:443 and host:8883 resolve to the same stored session.
         */
        override fun getSessionData(host: String, port: Int) = map[host]

        override fun putSessionData(session: SSLSession, sessionData: ByteArray) {
            // A later session for the same host overwrites the earlier one.
            map[session.peerHost] = sessionData
        }
    }

    private const val logTag = "TrustedRootSslContextFactory"
}
