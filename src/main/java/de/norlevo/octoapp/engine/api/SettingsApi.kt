package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.settings.Settings

interface SettingsApi {
    suspend fun getSettings(): Settings

    /**
     * Changes whenever the settings change, so a cached copy can be checked without loading them.
     */
    suspend fun getSettingsHash(): String
}
