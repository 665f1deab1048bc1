package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Mainsail's database as stored in Moonraker: the miscellaneous entries and the
 * preset settings.
 */
@Serializable
data class MoonrakerMainsailDatabase(
    private val miscellaneous: Miscellaneous,
    private val presets: Presets,
) {

    /**
     * Entries stay raw JSON objects, left unparsed here.
     */
    @Serializable
    data class Miscellaneous(
        val entries: Map<String, JsonObject>? = null,
    )

    /**
     * Both fields default to null, so a database lacking either key still deserializes.
     */
    @Serializable
    data class Presets(
        val cooldownGcode: String? = null,
        val presets: Map<String, Preset>? = null
    )

}
