/*
 * Serializable frame whose snapshot text stays null when the payload leaves it out.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.spaghettidetective

import kotlinx.serialization.Serializable

@Serializable
data class ObicoCamFrame(
    val snapshot: String? = null,
)
