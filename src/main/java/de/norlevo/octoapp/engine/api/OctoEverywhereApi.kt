/*
 * Fetches the printer's OctoEverywhere status in one suspending call.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.remote.OctoEverywhereStatus

interface OctoEverywhereApi {
    suspend fun getInfo(): OctoEverywhereStatus
}
