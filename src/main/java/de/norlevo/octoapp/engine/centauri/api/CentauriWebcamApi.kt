/*
 * Turns the printer's webcam on by sending a SetWebcam request with Enable set to 1 through the
 * connection's request handler.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.centauri.connection.CentauriConnection
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriRequest
import kotlinx.serialization.json.JsonPrimitive

class CentauriWebcamApi(
    private val connection: CentauriConnection,
) {

    /**
     * Whatever sendElegooRequest returns is not used here.
     */
    suspend fun enableWebcam() {
        connection.requestHandler.sendElegooRequest(
            CentauriRequest(
                CentauriRequest.Command.SetWebcam,
                mapOf("Enable" to JsonPrimitive(1))
            )
        )
    }
}
