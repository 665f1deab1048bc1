package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.api.OctoEverywhereApi
import de.norlevo.octoapp.engine.models.remote.OctoEverywhereStatus

/**
 * [OctoEverywhereApi] stub for Bambu printers.
 * OctoEverywhere is not available for Bambu; an empty status is returned.
 */
class BambuOctoEverywhereApi : OctoEverywhereApi {

    /**
     * Both fields are null and the printer is never contacted.
     */
    override suspend fun getInfo(): OctoEverywhereStatus = OctoEverywhereStatus(null, null)
}
