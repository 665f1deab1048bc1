/*
 * Wraps filament commands for a printer connection as suspend calls. Each method builds a
 * Centauri2Request from a command and a map of snake_case parameters, then hands it to the
 * connection's requestHandler through sendRequestWithResult. The call suspends until
 * sendRequestWithResult returns, and its return value is dropped. The methods share no state
 * beyond the connection, and no call order is enforced between them.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Request
import kotlinx.serialization.json.JsonPrimitive

class Centauri2CanvasApi(private val connection: Centauri2Connection) {

    /**
     * Sends canvas_id and tray_id as JSON numbers to pick the slot to load from; neither id is
     * range-checked here.
     */
    suspend fun loadFilament(canvasId: Int, trayId: Int) {
        connection.requestHandler.sendRequestWithResult(
            request = Centauri2Request(
                method = Centauri2Request.Command.LoadFilament,
                params = mapOf(
                    "canvas_id" to JsonPrimitive(canvasId),
                    "tray_id" to JsonPrimitive(trayId),
                )
            ),
        )
    }

    /**
     * Takes the same canvas and tray parameter shape as loadFilament.
     */
    suspend fun unloadFilament(canvasId: Int, trayId: Int) {
        connection.requestHandler.sendRequestWithResult(
            request = Centauri2Request(
                method = Centauri2Request.Command.UnloadFilament,
                params = mapOf(
                    "canvas_id" to JsonPrimitive(canvasId),
                    "tray_id" to JsonPrimitive(trayId),
                )
            ),
        )
    }

    suspend fun setFilamentInfo(
        canvasId: Int,
        trayId: Int,
        brand: String?,
        filamentType: String?,
        filamentName: String?,
        filamentColor: String?,
        minNozzleTemp: Int,
        maxNozzleTemp: Int
    ) {
        // A null brand, type, name or colour becomes JsonPrimitive(null), which is JSON null, so
        // the key is still sent. The nozzle temperatures are passed without checking that min is
        // at most max.
        connection.requestHandler.sendRequestWithResult(
            request = Centauri2Request(
                method = Centauri2Request.Command.SetFilamentInfo,
                params = mapOf(
                    "canvas_id" to JsonPrimitive(canvasId),
                    "tray_id" to JsonPrimitive(trayId),
                    "brand" to JsonPrimitive(brand),
                    "filament_type" to JsonPrimitive(filamentType),
                    "filament_name" to JsonPrimitive(filamentName),
                    "filament_color" to JsonPrimitive(filamentColor),
                    "min_nozzle_temp" to JsonPrimitive(minNozzleTemp),
                    "max_nozzle_temp" to JsonPrimitive(maxNozzleTemp),
                )
            ),
        )
    }

    /**
     * Carries no canvas or tray id, so the auto_refill setting is not tied to any one tray.
     */
    suspend fun setAutoRefill(enable: Boolean) {
        connection.requestHandler.sendRequestWithResult(
            request = Centauri2Request(
                method = Centauri2Request.Command.SetAutoRefill,
                params = mapOf(
                    "auto_refill" to JsonPrimitive(enable),
                )
            ),
        )
    }
}
