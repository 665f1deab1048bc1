package de.norlevo.octoapp.sharedcommon

import io.ktor.util.AttributeKey

object Constants {
    /**
     * Set on a request to keep it out of the HTTP log (e.g. file transfers and polling).
     */
    val suppressLogging = AttributeKey<Boolean>("suppressLogging")

    /**
     * PEM certificates of the CAs that sign the Bambu Lab printers' certificates (MQTT, FTPS,
     * camera). Only these are trusted on those connections; while the list is empty the system's
     * CAs are used. The vendor's CA is not part of this source: whoever runs the app (or a test
     * with a stand-in printer) sets the list before connecting.
     */
    @Volatile
    var bambuTlsCert: List<String> = emptyList()
}
