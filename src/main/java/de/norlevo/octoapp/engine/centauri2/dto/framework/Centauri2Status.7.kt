package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Centauri2Status : PrinterStatus {

    /**
     * All fields default to null, so a message that carries only some keys still decodes.
     * backfill() then merges it over the last known status. Because a null always falls back to
     * the previous value, an update can never clear a field back to null.
     */
    @Serializable
    data class PrintStatus(
        val filename: String? = null,
        val uuid: String? = null,
        @SerialName("current_layer")
        val currentLayer: Int? = null,
        @SerialName("total_layer")
        val totalLayer: Int? = null,
        @SerialName("print_duration")
        val printDuration: Long? = null,
        @SerialName("total_duration")
        val totalDuration: Long? = null,
        @SerialName("remaining_time_sec")
        val remainingTime: Long? = null,
        @SerialName("progress")
        val printProgress: Int? = null,
    ) {
        /**
         * Fills every value missing in this status with the one from [previous].
         */
        fun backfill(previous: PrintStatus) = PrintStatus(
            filename = filename ?: previous.filename,
            uuid = uuid ?: previous.uuid,
            currentLayer = currentLayer ?: previous.currentLayer,
            totalLayer = totalLayer ?: previous.totalLayer,
            printDuration = printDuration ?: previous.printDuration,
            totalDuration = totalDuration ?: previous.totalDuration,
            remainingTime = remainingTime ?: previous.remainingTime,
            printProgress = printProgress ?: previous.printProgress,
        )
    }

    /**
     * Every part defaults to null, so a message that omits any of them still decodes. The fields
     * are private, so they cannot be read from outside this class.
     */
    @Serializable
    class RuntimeState(
        private val machineStatus: MachineStatus? = null,
        private val printStatus: PrintStatus? = null,
        private val extruder: Extruder? = null,
        private val heaterBed: HeaterBed? = null,
        private val zTemperatureSensor: ZTemperatureSensor? = null,
        private val fans: Fans? = null,
        private val gcodeMoveInf: GcodeMoveInf? = null,
        private val toolhead: Toolhead? = null,
        private val led: Led? = null,
        private val canvasInfo: CanvasInfo? = null,
    )
}
