package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Centauri2Status : PrinterStatus {

    /**
     * Every section defaults to null so a message carrying only some sections still deserializes;
     * missing ones stay null.
     */
    @Serializable
    class RuntimeState {
        @SerialName("machine_status")
        private val machineStatus: MachineStatus? = null

        @SerialName("print_status")
        private val printStatus: PrintStatus? = null
        private val extruder: Extruder? = null

        @SerialName("heater_bed")
        private val heaterBed: HeaterBed? = null

        @SerialName("ztemperature_sensor")
        private val zTemperatureSensor: ZTemperatureSensor? = null
        private val fans: Fans? = null

        @SerialName("gcode_move")
        private val gcodeMove: GcodeMoveInf? = null

        @SerialName("tool_head")
        private val toolhead: Toolhead? = null
        private val led: Led? = null

        @SerialName("canvas_info")
        private val canvasInfo: CanvasInfo? = null
    }

    @Serializable
    data class Toolhead(
        @SerialName("homed_axes")
        val homedAxes: String? = null
    ) {
        /**
         * When homed_axes is missing from this update, the previous value is kept, so a partial
         * update never clears it.
         */
        fun backfill(previous: Toolhead) = Toolhead(
            homedAxes = homedAxes ?: previous.homedAxes,
        )
    }

}
