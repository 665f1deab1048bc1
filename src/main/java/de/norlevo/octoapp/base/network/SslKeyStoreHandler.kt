package de.norlevo.octoapp.base.network

import android.content.Context
import de.norlevo.octoapp.sharedcommon.http.config.KeyStoreProvider
import java.io.File
import java.security.KeyStore

/**
 * The certificates the user chose to trust, kept in a key store file of the app; null while there
 * are none.
 */
class SslKeyStoreHandler(context: Context) : KeyStoreProvider {

    private val file = File(context.filesDir, "ssl_key_store")
    private val password = "octoapp".toCharArray()

    override fun loadKeyStore(): KeyStore? = file.takeIf { it.exists() }?.inputStream()?.use { input ->
        KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(input, password) }
    }
}
