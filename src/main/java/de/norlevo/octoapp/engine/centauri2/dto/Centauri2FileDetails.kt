package de.norlevo.octoapp.engine.centauri2.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents detailed information about a file in the storage of a Centauri 2 printer.
 *
 * This `data class` encapsulates the metadata of a file, such as file name, size, layer count, print time,
 * filament usage, and additional printer-specific details.
 *
 * Annotated with `@Serializable`, this class can be converted to and from its serialized form.
 *
 * @property filename The name of the file.
 * @property size The size of the file.
 * @property layerCount The number of layers in the file.
 * @property printTime The print time for the file.
 * @property totalFilamentUsed The total filament used in the file.
 * @property colorMap A list of color entries used in the file, empty if none are given.
 * @property createTime The timestamp when the file was created.
 * @property lastPrintTime The timestamp of the last print operation involving the file.
 * @property totalPrintTimes The total number of times the file has been printed.
 * @property storageMedia The storage media where the file is located.
 */
@Serializable
internal data class Centauri2FileDetails(
    override val filename: String? = null,
    val size: Long? = null,
    @SerialName("layer") val layerCount: Int? = null,
    @SerialName("print_time") val printTime: Long? = null,
    @SerialName("total_filament_used") val totalFilamentUsed: Float? = null,
    @SerialName("color_map") val colorMap: List<ColorEntry> = emptyList(),
    @SerialName("create_time") override val createTime: Long? = null,
    @SerialName("last_print_time") val lastPrintTime: Long? = null,
    @SerialName("total_print_times") val totalPrintTimes: Int? = null,
    override val storageMedia: String? = null,
) : Centauri2FileRepresentation {
    /**
     * Represents a color entry in the color map of a file.
     *
     * @property color The color value as a string.
     * @property name The name of the color, if available.
     * @property temperature The temperature associated with the color.
     */
    @Serializable
    data class ColorEntry(
        val color: String? = null,
        val name: String? = null,
        @SerialName("t") val temperature: Int? = null,
    )
}
