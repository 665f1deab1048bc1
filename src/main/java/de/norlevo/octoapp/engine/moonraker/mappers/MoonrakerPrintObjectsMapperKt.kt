/*
 * Converts the exclude-object status into a current print-objects message. If any object lacks a
 * name or has a center that is not exactly two coordinates, it logs the error and returns null
 * instead of a partial list.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerExcludeObject
import io.github.aakira.napier.Napier

fun MoonrakerExcludeObject.map() = try {
    Message.Current.PrintObjects(
        current = currentObject,
        excluded = excludedObjects ?: emptyList(),
        objects = objects?.map {
            Message.Current.PrintObjects.Object(
                name = requireNotNull(it.name) { "Missing name" },
                id = it.name,
                center = it.center?.toPair()
            )
        } ?: emptyList()
    )
} catch (e: Exception) {
    Napier.e(tag = "MoonrakerExcludeObjectMapper", message = "Failed to map", throwable = e)
    null
}

/**
 * Throws IllegalArgumentException for any size other than two, which the caller's catch turns into
 * a null result.
 */
private fun List<Float>.toPair(): Pair<Float, Float> {
    require(size == 2) { "Expected exactly 2 items, got $size" }
    return Pair(first(), last())
}
