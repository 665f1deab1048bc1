/*
 * Derives version info from the display version in the status the connection last received.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.VersionApi
import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Status
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.version.VersionInfo

class Centauri2VersionApi(
    private val connection: Centauri2Connection
) : VersionApi {
    /**
     * Only the status is read; a null result becomes an empty string in both string fields, and
     * the first field stays null.
     */
    override suspend fun getVersion(): VersionInfo = connection.eventHandler.withLastEventsReceived("Centauri2VersionApi") { _: Message.Current, status: Centauri2Status ->
        status.attributes.displayVersion
    }.let { VersionInfo(null, it.orEmpty(), it.orEmpty()) }
}
