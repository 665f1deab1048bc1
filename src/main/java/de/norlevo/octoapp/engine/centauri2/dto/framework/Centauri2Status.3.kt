package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Centauri2Status : PrinterStatus {

    /**
     * Every field defaults to null so a partial status message still parses, and backfill can
     * merge it field by field. canvasList is replaced as a whole list, never merged per entry.
     */
    @Serializable
    data class CanvasInfo(
        @SerialName("active_canvas_id")
        val activeCanvasId: Int? = null,
        @SerialName("active_tray_id")
        val activeTrayId: Int? = null,
        @SerialName("auto_refill")
        val autoRefill: Boolean? = null,
        @SerialName("canvas_list")
        val canvasList: List<CanvasEntry>? = null
    ) {
        // Missing values are taken over from the previous state
        fun backfill(previous: CanvasInfo) = CanvasInfo(
            activeCanvasId = activeCanvasId ?: previous.activeCanvasId,
            activeTrayId = activeTrayId ?: previous.activeTrayId,
            autoRefill = autoRefill ?: previous.autoRefill,
            canvasList = canvasList ?: previous.canvasList
        )
    }
    /**
     * Only null falls back to the previous value, so a reported target of 0.0 replaces an earlier
     * nonzero target.
     */
    @Serializable
    data class Extruder(
        @SerialName("temperature")
        val currentTemp: Double? = null,
        @SerialName("target")
        val targetTemp: Double? = null
    ) {
        // Missing values are taken over from the previous state
        fun backfill(previous: Extruder) = Extruder(
            currentTemp = currentTemp ?: previous.currentTemp,
            targetTemp = targetTemp ?: previous.targetTemp,
        )
    }
}
