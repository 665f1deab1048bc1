/*
 * Command body requesting a webcam snapshot with the given size from the webcam at the given
 * index.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.companion

import de.norlevo.octoapp.engine.octoprint.CommandBody
import kotlinx.serialization.Serializable

@Serializable
data class GetSnapshotBody(
    val size: Int,
    val webcamIndex: Int,
) : CommandBody {
    override val command: String = "getWebcamSnapshot"
}
