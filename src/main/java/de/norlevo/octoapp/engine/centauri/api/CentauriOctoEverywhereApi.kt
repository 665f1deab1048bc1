/*
 * Returns a fixed OctoEverywhereStatus with no plugin version or printer ID, without using any
 * connection.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.OctoEverywhereApi
import de.norlevo.octoapp.engine.models.remote.OctoEverywhereStatus

class CentauriOctoEverywhereApi : OctoEverywhereApi {
    override suspend fun getInfo() = OctoEverywhereStatus(
        pluginVersion = null,
        printerId = null,
    )
}
