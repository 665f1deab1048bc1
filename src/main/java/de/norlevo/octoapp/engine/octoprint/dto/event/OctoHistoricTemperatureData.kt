/*
 * Holds one moment in time with temperature readings keyed by component name; the map is empty
 * when no components are given.
 */
package de.norlevo.octoapp.engine.octoprint.dto.event

import de.norlevo.octoapp.engine.octoprint.dto.printer.OctoComponentTemperature
import de.norlevo.octoapp.engine.octoprint.serializer.OctoHistoricTemperatureDataSerializer
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Encoding and decoding go through the named custom serializer instead of generated code.
 */
@Serializable(with = OctoHistoricTemperatureDataSerializer::class)
data class OctoHistoricTemperatureData(
    val time: Instant,
    val components: Map<String, OctoComponentTemperature> = mapOf()
)
