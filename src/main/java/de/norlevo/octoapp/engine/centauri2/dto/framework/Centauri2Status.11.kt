package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Centauri2Status: PrinterStatus {

    /**
     * A missing "temperature" key leaves currentTemp null, so a partial update can be merged via
     * backfill.
     */
    @Serializable
    data class ZTemperatureSensor(
        @SerialName("temperature")
        val currentTemp: Double? = null,
    ) {
        // Keeps this value if present, otherwise falls back to the previous one
        fun backfill(previous: ZTemperatureSensor) = ZTemperatureSensor(
            currentTemp = currentTemp ?: previous.currentTemp,
        )
    }
}
