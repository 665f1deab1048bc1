/*
 * Hands an app registration to the printer in one suspending call.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.octoprint.dto.plugins.companion.AppRegistration

interface OctoAppCompanionApi {
    suspend fun registerApp(registration: AppRegistration)
}
