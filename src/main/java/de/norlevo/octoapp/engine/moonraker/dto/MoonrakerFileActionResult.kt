/*
 * Serializable pairing of a file reference with the action string reported for it.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerFileActionResult(
    val item: MoonrakerFileReference,
    val action: String
)
