package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null so a message with only some keys still decodes.
 */
@Serializable
data class Centauri2Status(
    @SerialName("debug") val remoteDebugEnabled: Int? = null,
    @SerialName("devconnectuart") val serialConnection: Int? = null,
    @SerialName("devconnecttype") val serialConnectionType: Int? = null,
    @SerialName("reheatstatus") val reheatStatus: Int? = null,
    @SerialName("fans") val fans: Fans? = null,
) : PrinterStatus {

    @Serializable
    data class Fans(
        @SerialName("fan") val fan: Fan? = null,
        @SerialName("aux_fan") val auxFan: Fan? = null,
        @SerialName("box_fan") val boxFan: Fan? = null,
    ) {
        @Serializable
        data class Fan(val speed: Double? = null) {
            companion object

            /**
             * Truncates toward zero, so a speed of 99.9 reads as 99; null when no speed is known.
             */
            val speedInt get() = speed?.toInt()

            // Fills a missing speed from the previous state
            fun backfill(previous: Fan) = Fan(
                speed = speed ?: previous.speed,
            )
        }

        companion object

        // Each fan present in this update is merged with its previous state, a missing one keeps the previous value
        fun backfill(previous: Fans) = Fans(
            fan = fan?.let { it.backfill(previous.fan ?: Fan()) } ?: previous.fan,
            auxFan = auxFan?.let { it.backfill(previous.auxFan ?: Fan()) } ?: previous.auxFan,
            boxFan = boxFan?.let { it.backfill(previous.boxFan ?: Fan()) } ?: previous.boxFan,
        )
    }

    companion object

    /**
     * Merges a partial update onto the previous state: fans merge per fan, and reheat and serial
     * fields fall back to the previous value when null here.
     */
    fun backfill(previous: Centauri2Status) = copy(
        fans = fans?.backfill(previous.fans ?: Fans()) ?: previous.fans,
        reheatStatus = reheatStatus ?: previous.reheatStatus,
        serialConnection = serialConnection ?: previous.serialConnection,
        serialConnectionType = serialConnectionType ?: previous.serialConnectionType,
    )
}
