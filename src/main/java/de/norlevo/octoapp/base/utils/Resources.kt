package de.norlevo.octoapp.base.utils

import de.norlevo.octoapp.sharedcommon.utils.getString
import java.io.Closeable

/**
 * The string resource named [name]; throws if there is none.
 */
fun requireString(name: String): String = getString(name)

/**
 * Closes [closeable], ignoring any exception.
 */
fun closeQuietly(closeable: Closeable?) {
    try {
        closeable?.close()
    } catch (e: Exception) {
        // Ignored
    }
}
