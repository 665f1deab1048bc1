package de.norlevo.octoapp.sharedcommon.http.config

import java.security.KeyStore

/**
 * Holds the certificates the user chose to trust in addition to the system's.
 */
fun interface KeyStoreProvider {
    fun loadKeyStore(): KeyStore?
}
