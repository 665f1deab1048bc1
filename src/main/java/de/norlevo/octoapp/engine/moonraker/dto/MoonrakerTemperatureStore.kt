/*
 * Maps component names to stored reading series and is decoded through a custom serializer; any
 * series may be missing or hold null entries.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerTemperatureStoreSerializer
import kotlinx.serialization.Serializable

@Serializable(with = MoonrakerTemperatureStoreSerializer::class)
data class MoonrakerTemperatureStore(
    val components: Map<String, Component>
) {

    @Serializable
    data class Component(
        val temperatures: List<Float?>? = null,
        val targets: List<Float?>? = null,
        val powers: List<Float?>? = null,
        val speeds: List<Float?>? = null,
    )
}
