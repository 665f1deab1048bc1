package de.norlevo.octoapp.sharedcommon.http.logging

import io.github.aakira.napier.Napier
import io.ktor.client.plugins.logging.Logger

/**
 * Ktor's HTTP log, written through Napier under [tag].
 */
class StyledLogger(private val tag: String) : Logger {
    override fun log(message: String) {
        Napier.d(tag = tag, message = message)
    }
}
