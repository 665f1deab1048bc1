package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.Serializable

/**
 * Property names are PascalCase because kotlinx.serialization uses them as JSON keys. TimeStamp is
 * the only field without a default, so a message without it fails to decode. Every other field may
 * be missing, which lets partial updates decode.
 */
@Serializable
@Suppress("PropertyName")
class Centauri2Status(
    val CurrentStatus: List<Int>? = null,
    val PreviousStatus: Int? = null,
    val PrintScreen: Int? = null,
    val ReleaseFilm: Int? = null,
    val TempOfBox: Int? = null,
    val TimeLapseStatus: Int? = null,
    val TimeStamp: Long,
    val MainboardID: String? = null,
    val RunningStatus: RuntimeState? = null
) : PrinterStatus {

    /**
     * In backfill, a section missing here keeps the previous one, and sections missing in both
     * stay null. A missing previous section is replaced by an empty instance, so each section's
     * own backfill always gets a non-null argument.
     */
    @Serializable
    data class RuntimeState(
        val machineStatus: MachineStatus? = null,
        val printStatus: PrintStatus? = null,
        val extruder: Extruder? = null,
        val heaterBed: HeaterBed? = null,
        val zTemperatureSensor: ZTemperatureSensor? = null,
        val fans: Fans? = null,
        val gcodeMoveInf: GcodeMoveInf? = null,
        val toolhead: Toolhead? = null,
        val led: Led? = null,
        val canvasInfo: CanvasInfo? = null
    ) {
        /**
         * Replaces all null values with their values from [previous]; present values are
         * backfilled from the previous state of the same section.
         */
        fun backfill(previous: RuntimeState) = RuntimeState(
            machineStatus = machineStatus?.let { it.backfill(previous.machineStatus ?: MachineStatus()) ?: previous.machineStatus }
                ?: previous.machineStatus,
            printStatus = printStatus?.let { it.backfill(previous.printStatus ?: PrintStatus()) ?: previous.printStatus }
                ?: previous.printStatus,
            extruder = extruder?.let { it.backfill(previous.extruder ?: Extruder()) ?: previous.extruder } ?: previous.extruder,
            heaterBed = heaterBed?.let { it.backfill(previous.heaterBed ?: HeaterBed()) ?: previous.heaterBed } ?: previous.heaterBed,
            zTemperatureSensor = zTemperatureSensor?.let { it.backfill(previous.zTemperatureSensor ?: ZTemperatureSensor()) ?: previous.zTemperatureSensor }
                ?: previous.zTemperatureSensor,
            fans = fans?.let { it.backfill(previous.fans ?: Fans()) ?: previous.fans } ?: previous.fans,
            gcodeMoveInf = gcodeMoveInf?.let { it.backfill(previous.gcodeMoveInf ?: GcodeMoveInf()) ?: previous.gcodeMoveInf }
                ?: previous.gcodeMoveInf,
            toolhead = toolhead?.let { it.backfill(previous.toolhead ?: Toolhead()) ?: previous.toolhead } ?: previous.toolhead,
            led = led?.let { it.backfill(previous.led ?: Led()) ?: previous.led } ?: previous.led,
            canvasInfo = canvasInfo?.let { it.backfill(previous.canvasInfo ?: CanvasInfo()) ?: previous.canvasInfo } ?: previous.canvasInfo,
        )
    }

}
