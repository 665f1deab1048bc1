/*
 * Serializable command body that asks for one object to be cancelled, identified by its integer
 * id.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.cancelobject

import de.norlevo.octoapp.engine.octoprint.CommandBody
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CancelObjectCommand(
    @SerialName("cancelled")
    val objectId: Int,
) : CommandBody {
    override val command = "cancel"
}
