/*
 * Answers the OctoEverywhere status locally, with no plugin version and no printer id, and makes
 * no request.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.OctoEverywhereApi
import de.norlevo.octoapp.engine.models.remote.OctoEverywhereStatus

class Centauri2OctoEverywhereApi : OctoEverywhereApi {
    override suspend fun getInfo() = OctoEverywhereStatus(
        pluginVersion = null,
        printerId = null,
    )
}
