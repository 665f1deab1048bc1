/*
 * Derives version info from the firmware and protocol versions in the latest status event received
 * over the Centauri connection.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.VersionApi
import de.norlevo.octoapp.engine.centauri.connection.CentauriConnection
import de.norlevo.octoapp.engine.models.version.VersionInfo

internal class CentauriVersionApi(
    private val connection: CentauriConnection
) : VersionApi {
    /**
     * The protocol version is passed first, and a null firmware version becomes an empty string in
     * both remaining fields.
     */
    override suspend fun getVersion() = connection.eventHandler.withLastEventsReceived("CentauriVersionApi") { _, status ->
        status.attributes.firmwareVersion to status.attributes.protocolVersion
    }.let { (fv, pv) ->
        VersionInfo(
            pv,
            fv.orEmpty(),
            fv.orEmpty(),
        )
    }
}
