/*
 * Holds Moonraker's raw config sections as JSON objects together with a save-pending flag, and
 * decodes single sections into typed classes on demand through one shared Json instance. When a
 * newer status arrives, backFillWithPrevious merges the section maps so that sections missing from
 * the update survive.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

@Serializable
data class MoonrakerConfigFile(
    @SerialName("config")
    val config: Map<String, JsonObject>? = null,
    @SerialName("save_config_pending")
    val saveConfigPending: Boolean? = null,
) : MoonrakerStatusItem {

    companion object {
        @JvmField
        val configJson: Json = SharedCommonInjector.get().json
    }

    // Decodes the config section stored under the given key, or null if it is absent
    internal inline fun <reified T> getConfigItem(key: String): T? = config?.get(key)?.let {
        configJson.decodeFromJsonElement<T>(it)
    }

    /**
     * Map plus keeps the previous sections, and the newer value wins on a duplicate key: previous
     * {extruder, bed} plus new {extruder} yields the new extruder and the old bed. The
     * saveConfigPending value always comes from this object.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem): MoonrakerStatusItem = copy(
        config = (previous as? MoonrakerConfigFile)?.config.orEmpty() + config.orEmpty()
    )

    override fun toString() = "MoonrakerConfigFile(config=<omitted>, saveConfigPending=$saveConfigPending)"

    /**
     * Every field defaults to null, so a section that lacks a key still decodes.
     */
    @Serializable
    data class Extruder(
        @SerialName("filament_diameter")
        val filamentDiameter: Float? = null,
        @SerialName("nozzle_diameter")
        val nozzleDiameter: Float? = null,
    )
}
