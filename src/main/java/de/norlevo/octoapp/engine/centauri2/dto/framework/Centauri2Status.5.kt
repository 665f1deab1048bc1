package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.math.max

@Serializable
class Centauri2Status : PrinterStatus {

    /**
     * All fields default to null so a partial status update can be decoded, then merged onto the
     * previous one with backfill.
     */
    @Serializable
    data class GcodeMoveInf(
        val x: Float? = null,
        val y: Float? = null,
        val z: Float? = null,
        @SerialName("speed_mode") val speedMode: Int? = null,
        val speed: Float? = null,
        val maxSpeed: Float? = null,
    ) {

        companion object;

        // Missing values are taken from the previous status; maxSpeed is the larger of this and the previous speed
        fun backfill(previous: GcodeMoveInf) = GcodeMoveInf(
            x = x ?: previous.x,
            y = y ?: previous.y,
            z = z ?: previous.z,
            speedMode = speedMode ?: previous.speedMode,
            speed = speed ?: previous.speed,
            maxSpeed = max(speed ?: 0f, previous.speed ?: 0f),
        )
    }

    @Serializable
    data class HeaterBed(
        @SerialName("temperature") val currentTemp: Double? = null,
        @SerialName("target") val targetTemp: Double? = null,
    ) {
        companion object;

        /**
         * A field missing from this update keeps the previous value, so a partial status does not
         * clear known temperatures.
         */
        fun backfill(previous: HeaterBed) = HeaterBed(
            currentTemp = currentTemp ?: previous.currentTemp,
            targetTemp = targetTemp ?: previous.targetTemp,
        )
    }
}
