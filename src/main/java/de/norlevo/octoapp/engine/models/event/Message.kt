package de.norlevo.octoapp.engine.models.event

import de.norlevo.octoapp.engine.models.job.JobInformation
import de.norlevo.octoapp.engine.models.job.ProgressInformation
import de.norlevo.octoapp.engine.models.printer.PrinterState
import de.norlevo.octoapp.engine.models.tune.TuneState
import de.norlevo.octoapp.sharedcommon.utils.HexColor
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * A message from the printer. Not sealed: plugin messages of the engines implement it in their own
 * packages.
 */
interface Message {

    data class Connected(
        val apiVersion: String?,
        val firmwareVersion: String?,
        val settingsHash: String?,
    ) : Message

    sealed class Event : Message {
        data class SettingsUpdated(val settingsHash: String?) : Event()

        data object UpdatedFiles : Event()

        data object PrintHistoryUpdated : Event()

        data class FirmwareData(
            val firmwareName: String?,
            val hostName: String?,
            val extruderCount: Int?,
        ) : Event()
    }

    data class PrinterErrors(
        val errors: List<PrinterError>,
    ) : Message {
        data class PrinterError(
            val id: String,
            val description: String,
            val learnMoreUrl: String? = null,
            val canHide: Boolean = false,
        )
    }

    /**
     * The current state of the printer. Engines build it in parts (state, temperatures, tune state)
     * and merge them, so every field but serverTime has a default. localTime is when this app
     * created the message. pendingSettingsSave: settings changes wait for the printer to save them.
     */
    data class Current(
        val logs: List<String> = emptyList(),
        val temps: List<HistoricTemperatureData> = emptyList(),
        val tempLabels: Map<String, String> = emptyMap(),
        val tempMaxs: Map<String, Float> = emptyMap(),
        val tempEditables: List<String> = emptyList(),
        val state: PrinterState.State = PrinterState.State(),
        val progress: ProgressInformation? = null,
        val job: JobInformation? = null,
        val serverTime: Instant,
        val localTime: Instant = Clock.System.now(),
        val isHistoryMessage: Boolean = false,
        val tuneState: TuneState? = null,
        val realTimeStats: RealTimeStats? = null,
        val printObjects: PrintObjects? = null,
        val mmu: MmuStatus? = null,
        val pendingSettingsSave: Boolean = false,
    ) : Message {

        data class PrintObjects(
            val current: String?,
            val excluded: List<String>,
            val objects: List<Object>,
        ) {
            data class Object(
                val name: String,
                val id: String,
                val center: Pair<Float, Float>?,
            )
        }

        data class RealTimeStats(
            val toolhead: Toolhead? = null,
            val steppers: Steppers? = null,
        ) {
            /**
             * Position in mm and speed in mm/s; a coordinate is null while its axis is not homed.
             */
            data class Toolhead(
                val homedXY: Boolean?,
                val homedZ: Boolean?,
                val x: Float?,
                val y: Float?,
                val z: Float?,
                val vX: Float?,
                val vY: Float?,
            )

            data class Steppers(
                val enabledAxes: Map<String, Boolean>,
            )
        }

        data class MmuStatus(
            val action: MmuAction,
            val pauseReason: String? = null,
            val activeUnitIndex: Int?,
            val activeSlotIndex: Int?,
            val units: List<MmuUnit>,
            val enabled: Boolean? = null,
        )

        data class MmuUnit(
            val index: Int,
            val slots: List<MmuSlot>,
            val isConnected: Boolean = true,
        )

        data class MmuSlot(
            val index: Int,
            val status: MmuSlotStatus,
            val trayType: String?,
            val trayColor: HexColor?,
            val displayName: String?,
        )

        enum class MmuSlotStatus { Empty, Available, Active, Unknown }

        enum class MmuAction { Idle }
    }
}
