package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.FirebaseOctoAppCompanionApi
import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection

class Centauri2OctoAppCompanionApi(private val connection: Centauri2Connection) : FirebaseOctoAppCompanionApi() {
    /**
     * The printer is identified by its serial number and MAC address from the last status.
     */
    override suspend fun getIdBaseValues() = connection.eventHandler.withLastEventsReceived("Centauri2OctoAppCompanionApi") { _, status ->
        requireNotNull(status.attributes.sn) to requireNotNull(status.attributes.mac)
    }
}
