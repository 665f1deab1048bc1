package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings

interface PowerDevicesApi {
    /**
     * availablePlugins maps the ids of the printer's installed plugins to their versions.
     */
    suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice>
}
