package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings

/**
 * The devices of all power plugins, each plugin's API deciding from the installed plugins.
 */
internal class OctoPowerDevicesApi(private val plugins: List<PowerDevicesApi>) : PowerDevicesApi {
    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> =
        plugins.flatMap { it.getDevices(settings, availablePlugins) }
}
