/*
 * Carries the Spoolman active spool id, which defaults to null when the field is absent.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MoonrakerSpoolmanActiveSpool(
    @SerialName("spool_id")
    val spoolId: Int? = null,
)
