/*
 * Loads the printer's version information in a single suspending call.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.version.VersionInfo

interface VersionApi {
    suspend fun getVersion(): VersionInfo
}
