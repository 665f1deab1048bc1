/*
 * Holds three required, non-null version strings, serializable through kotlinx.serialization.
 */
package de.norlevo.octoapp.engine.octoprint.dto.version

import kotlinx.serialization.Serializable

@Serializable
internal data class OctoVersionInfo(
    val api: String,
    val server: String,
    val text: String
)
