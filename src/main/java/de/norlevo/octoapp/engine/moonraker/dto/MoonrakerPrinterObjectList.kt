/*
 * Serializable list of printer object names; a missing field decodes as null.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerPrinterObjectList(
    val objects: List<String>? = null,
)
