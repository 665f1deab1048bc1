/*
 * Holds the metadata record for one printer file as a serializable Kotlin type.
 * kotlinx.serialization maps the JSON's snake_case keys onto camelCase properties via SerialName.
 * The modified timestamp is decoded into a kotlin.time Instant by PythonInstantSerializer instead
 * of a built-in serializer. Thumbnails arrive as a nested list of their own records.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.PythonInstantSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Every property is nullable and defaults to null, so decoding still succeeds when any key is
 * absent, and callers must treat each value as possibly missing.
 */
@Serializable
data class MoonrakerFileMetadata(
    @SerialName("estimated_time") val estimatedTime: Float? = null,
    @SerialName("filament_name") val filamentName: String? = null,
    @SerialName("filament_total") val filamentTotal: Float? = null,
    @SerialName("filament_type") val filamentType: String? = null,
    @SerialName("filament_weight_total") val filamentWeightTotal: Float? = null,
    val filename: String? = null,
    @SerialName("first_layer_bed_temp") val firstLayerBedTemp: Float? = null,
    @SerialName("first_layer_chamber_temp") val firstLayerChamberTemp: Float? = null,
    @SerialName("first_layer_extr_temp") val firstLayerExtrTemp: Float? = null,
    @SerialName("first_layer_height") val firstLayerHeight: Float? = null,
    @SerialName("gcode_end_byte") val gcodeEndByte: Long? = null,
    @SerialName("gcode_start_byte") val gcodeStartByte: Long? = null,
    @SerialName("job_id") val jobId: String? = null,
    @SerialName("layer_height") val layerHeight: Float? = null,
    @Serializable(with = PythonInstantSerializer::class) val modified: Instant? = null,
    @SerialName("nozzle_diameter") val nozzleDiameter: Float? = null,
    @SerialName("object_height") val objectHeight: Float? = null,
    @SerialName("print_start_time") val printStartTime: Float? = null,
    val size: Long? = null,
    val slicer: String? = null,
    @SerialName("slicer_version") val slicerVersion: String? = null,
    val thumbnails: List<Thumbnail>? = null,
    val uuid: String? = null
) {
    /**
     * One thumbnail entry, whose fields are also all optional, so a partial entry still decodes.
     */
    @Serializable
    data class Thumbnail(
        val height: Int? = null,
        @SerialName("relative_path") val relativePath: String? = null,
        val size: Int? = null,
        val width: Int? = null
    )
}
