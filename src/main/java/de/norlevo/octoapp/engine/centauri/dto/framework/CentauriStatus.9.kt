package de.norlevo.octoapp.engine.centauri.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("EnumEntryName", "EnumNaming", "EnumEntryNameCase")
@Serializable
class CentauriStatus(
    private val id: Int,
    private val method: Int,
    private val status: Status,
) : PrinterStatus {

    @Serializable
    class Status {
        /**
         * Stays null when the message has no PrintInfo key, so readers must handle its absence.
         */
        @SerialName("PrintInfo")
        val printInfo: PrintInfo? = null

        /**
         * Every field defaults to null, so a message carrying only some keys still decodes.
         * backfillWith then fills the gaps: with Progress 40 and no CurrentLayer here, and
         * CurrentLayer 12 in the previous PrintInfo, the copy has progress 40 and layer 12.
         */
        @Serializable
        data class PrintInfo(
            @SerialName("Status") val status: Int? = null,
            @SerialName("CurrentLayer") val currentLayer: Int? = null,
            @SerialName("TotalLayer") val totalLayer: Int? = null,
            @SerialName("CurrentTicks") val currentTicks: Double? = null,
            @SerialName("TotalTicks") val totalTicks: Double? = null,
            @SerialName("Filename") val filename: String? = null,
            @SerialName("TaskId") val taskId: String? = null,
            @SerialName("PrintSpeedPct") val printSpeedPct: Int? = null,
            @SerialName("Progress") val progress: Int? = null,
        ) {

            /**
             * Returns a copy in which every value missing here is taken from [previous].
             */
            fun backfillWith(previous: PrintInfo) = PrintInfo(
                status = status ?: previous.status,
                currentLayer = currentLayer ?: previous.currentLayer,
                totalLayer = totalLayer ?: previous.totalLayer,
                currentTicks = currentTicks ?: previous.currentTicks,
                totalTicks = totalTicks ?: previous.totalTicks,
                filename = filename ?: previous.filename,
                taskId = taskId ?: previous.taskId,
                printSpeedPct = printSpeedPct ?: previous.printSpeedPct,
                progress = progress ?: previous.progress,
            )
        }
    }
}
