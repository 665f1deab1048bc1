package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The devices of all power plugins, each plugin's API deciding from the installed plugins.
 */
internal class OctoPowerDevicesApi(private val plugins: List<PowerDevicesApi>) : PowerDevicesApi {
    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> =
        plugins.flatMap { it.getDevices(settings, availablePlugins) }
}

/**
 * The entries of the list [key] in the settings section of [pluginId]; empty without that section.
 */
internal fun Settings.pluginList(pluginId: String, key: String): List<JsonObject> =
    ((internalExtras[pluginId] as? JsonObject)?.get(key) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

internal fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull
