/*
 * Describes a printer profile as kotlinx.serialization decodes it from the server's JSON, with
 * nested types for build volume, axes and extruders. Every property except id has a default, so a
 * payload that leaves out other keys still decodes to a complete profile.
 */
package de.norlevo.octoapp.engine.octoprint.dto.printer

import de.norlevo.octoapp.engine.octoprint.serializer.OctoCustomBoundingBoxSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OctoPrinterProfile(
    val id: String,
    val current: Boolean = false,
    val default: Boolean = false,
    val model: String = "Unknown",
    val name: String = "Unknown",
    val color: String = "default",
    val volume: Volume = Volume(),
    val axes: Axes = Axes(),
    val extruder: Extruder = Extruder(),
    val heatedChamber: Boolean = false,
    val heatedBed: Boolean = true,
) {
    /**
     * Each bound is nullable and defaults to null, so a box may set only some axes; Volume decodes
     * it through OctoCustomBoundingBoxSerializer.
     */
    @Serializable
    data class CustomBox(
        @SerialName("x_max")
        val xMax: Float? = null,

        @SerialName("x_min")
        val xMin: Float? = null,

        @SerialName("y_max")
        val yMax: Float? = null,

        @SerialName("y_min")
        val yMin: Float? = null,

        @SerialName("z_max")
        val zMax: Float? = null,

        @SerialName("z_min")
        val zMin: Float? = null,
    )

    @Serializable
    enum class FormFactor {
        /**
         * The JSON values are these lowercase strings, not the constant names.
         */
        @SerialName("circular")
        Circular,

        @SerialName("rectangular")
        Rectangular
    }

    @Serializable
    enum class Origin {
        @SerialName("lowerleft")
        LowerLeft,

        @SerialName("center")
        Center
    }

    @Serializable
    data class Axes(
        val e: Axis = Axis(),
        val x: Axis = Axis(),
        val y: Axis = Axis(),
        val z: Axis = Axis(),
    )

    /**
     * speed stays null when the payload omits it, so callers must handle a missing value.
     */
    @Serializable
    data class Axis(
        val inverted: Boolean = false,
        val speed: Float? = null,
    )

    /**
     * By default there is one extruder, and offsets holds a single pair of zeros.
     */
    @Serializable
    data class Extruder(
        val nozzleDiameter: Float = 0.4f,
        val count: Int = 1,
        val sharedNozzle: Boolean = false,
        val defaultExtrusionLength: Float = 5f,
        val offsets: List<List<Float>> = listOf(listOf(0f, 0f)),
    )

    /**
     * Without the matching keys, the volume is a 200 by 200 by 200 rectangle with a lower-left
     * origin and no custom box.
     */
    @Serializable
    data class Volume(
        val depth: Float = 200f,
        val width: Float = 200f,
        val height: Float = 200f,
        val origin: Origin = Origin.LowerLeft,
        val formFactor: FormFactor = FormFactor.Rectangular,
        @SerialName("custom_box")
        @Serializable(OctoCustomBoundingBoxSerializer::class)
        val customBox: CustomBox? = null
    )
}
