package de.norlevo.octoapp.engine.octoprint.dto.job

import de.norlevo.octoapp.engine.framework.json.InstantSerializer
import de.norlevo.octoapp.engine.octoprint.dto.files.OctoFileOrigin
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * The job of a current message; all fields are null while no file is selected.
 */
@Serializable
data class OctoJobInformation(
    val file: File = File(),
) {
    @Serializable
    data class File(
        val name: String? = null,
        val path: String? = null,
        val display: String? = null,
        val origin: OctoFileOrigin? = null,
        val size: Long? = null,
        @Serializable(InstantSerializer::class) val date: Instant? = null,
    )
}
