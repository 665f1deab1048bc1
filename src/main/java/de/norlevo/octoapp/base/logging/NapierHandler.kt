package de.norlevo.octoapp.base.logging

import io.github.aakira.napier.Napier

/**
 * Sends the app's log to logcat and to the in-memory cache for bug reports, in place of any
 * earlier receivers.
 */
class NapierHandler {
    fun install() {
        Napier.takeLogarithm()
        Napier.base(TimberAntiLog())
        Napier.base(CachedAntiLog)
    }
}
