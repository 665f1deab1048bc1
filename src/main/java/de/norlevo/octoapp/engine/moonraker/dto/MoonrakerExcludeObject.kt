/*
 * Holds the exclude-object status, the current object, excluded names and object geometry, parsed
 * from snake_case JSON, with every field nullable so partial updates can be merged.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerExcludeObject(
    @SerialName("current_object")
    val currentObject: String? = null,
    @SerialName("excluded_objects")
    val excludedObjects: List<String>? = null,
    val objects: List<Object>? = null,
) : MoonrakerStatusItem {

    /**
     * Prints only each object's name, with "null" for unnamed ones, leaving out center and
     * polygon.
     */
    override fun toString(): String =
        "MoonrakerExcludeObject(currentObject=$currentObject, excludedObjects=$excludedObjects, objects=${objects?.joinToString(prefix = "[", postfix = "]") { it.name ?: "null" }})"

    @Serializable
    data class Object(
        val center: List<Float>? = null,
        val name: String? = null,
        val polygon: List<List<Float>>? = null,
    )

    /**
     * Null lists take the previous item's values; currentObject is never backfilled, so a null
     * stays null, and a previous item of another type leaves the lists null.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        excludedObjects = excludedObjects ?: (previous as? MoonrakerExcludeObject)?.excludedObjects,
        objects = objects ?: (previous as? MoonrakerExcludeObject)?.objects,
    )
}
