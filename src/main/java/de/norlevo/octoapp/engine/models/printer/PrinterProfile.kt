/*
 * Describes a 3D printer's profile as a tree of kotlinx-serializable data classes, with a default
 * on every constructor field so that input missing a field can still be decoded. At construction
 * the profile derives nozzle and component values from its extruders, and Volume derives a
 * bounding box from its size and origin. For example, nozzles of 0.4 and 0.6 average to 0.5.
 */
package de.norlevo.octoapp.engine.models.printer

import kotlinx.serialization.Serializable

@Serializable
data class PrinterProfile(
    val id: String = "fallback",
    val current: Boolean = false,
    val default: Boolean = false,
    val model: String = "Unknown",
    val name: String = "Unknown",
    val color: String = "default",
    val volume: Volume = Volume(),
    val axes: Axes = Axes(),
    val extruders: List<Extruder> = listOf(Extruder(componentName = "tool0")),
    val heatedChamber: Boolean = false,
    val heatedBed: Boolean = true,
) {
    // Derived from the extruders, but still serialized; not part of equals/hashCode/toString/copy
    val estimatedNozzleDiameter: Float = if (extruders.isEmpty()) 0.4f else extruders.map { it.nozzleDiameter }.average().toFloat()
    /**
     * One heating component name per extruder, kept in extruder order.
     */
    val extruderHeatingComponents: List<String> = extruders.map { it.componentName }
    /**
     * Flattens all motor components into one list. The default extruder tool0 yields just
     * ["tool0"].
     */
    val extruderMotorComponents: List<String> = extruders.flatMap { it.extruderComponents }

    @Serializable
    data class Extruder(
        val nozzleDiameter: Float = 0.4f,
        val componentName: String,
        val extruderComponents: List<String> = listOf(componentName)
    )

/**
 * The default box depends on origin. A 200×200 Center volume spans -100..100 on x and y, while
 * LowerLeft spans 0..200. z always spans 0..height.
 */
@Serializable
    data class Volume(
        val depth: Float = 200f,
        val width: Float = 200f,
        val height: Float = 200f,
        val origin: Origin = Origin.LowerLeft,
        val formFactor: FormFactor = FormFactor.Rectangular,
        val boundingBox: CustomBox = CustomBox(
            xMax = if (origin == Origin.Center) width / 2 else width,
            xMin = if (origin == Origin.Center) -(width / 2) else 0f,
            yMax = if (origin == Origin.Center) depth / 2 else depth,
            yMin = if (origin == Origin.Center) -(depth / 2) else 0f,
            zMax = height,
            zMin = 0f,
        )
    )

    @Serializable
    data class CustomBox(
        val xMax: Float,
        val xMin: Float,
        val yMax: Float,
        val yMin: Float,
        val zMax: Float,
        val zMin: Float,
    )

    @Serializable
    data class Axes(
        val e: Axis = Axis(),
        val x: Axis = Axis(),
        val y: Axis = Axis(),
        val z: Axis = Axis(),
    )

    @Serializable
    data class Axis(
        val inverted: Boolean = false,
        val speed: Float? = null,
    )

    @Serializable
    enum class Origin {
        LowerLeft,
        Center
    }

    @Serializable
    enum class FormFactor {
        Circular,
        Rectangular
    }
}
