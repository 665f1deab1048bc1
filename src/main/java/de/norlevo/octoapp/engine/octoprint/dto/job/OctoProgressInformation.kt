package de.norlevo.octoapp.engine.octoprint.dto.job

import de.norlevo.octoapp.engine.framework.json.SafeFloatSerializer
import kotlinx.serialization.Serializable

/**
 * Progress of the active job: completion in percent, file position in bytes, times in seconds.
 */
@Serializable
data class OctoProgressInformation(
    @Serializable(SafeFloatSerializer::class) val completion: Float? = null,
    val filepos: Long? = null,
    val printTime: Long? = null,
    val printTimeLeft: Long? = null,
)
