/*
 * Supplies the mainboard ID and MAC from the latest received printer attributes as the companion
 * ID base values, and requireNotNull throws if either is missing.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.FirebaseOctoAppCompanionApi
import de.norlevo.octoapp.engine.centauri.connection.CentauriConnection

class CentauriOctoAppCompanionApi(private val connection: CentauriConnection) : FirebaseOctoAppCompanionApi() {
    override suspend fun getIdBaseValues() = connection.eventHandler.withLastEventsReceived("CentauriOctoAppCompanionApi") { _, state ->
        requireNotNull(state.attributes.mainboardId) to
                requireNotNull(state.attributes.mainboardMac)
    }
}
