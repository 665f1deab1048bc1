package de.norlevo.octoapp.engine.centauri.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class CentauriStatus(
    @SerialName("Status") private val status: Status,
) : PrinterStatus {

    /**
     * Bed is always index 0 and nozzle index 1; a sensor whose actual temperature is missing is
     * left out, so the list is empty when both are absent. A missing target stays null.
     */
    override fun getTemps(): List<PrinterTemperatureData> {
        val temps = mutableListOf<PrinterTemperatureData>()

        if (status.tempOfHotbed != null) {
            temps += PrinterTemperatureData(
                index = 0,
                type = PrinterTemperatureData.Type.Bed,
                actualTemp = status.tempOfHotbed,
                targetTemp = status.tempTargetHotbed?.toDouble()
            )
        }

        if (status.tempOfNozzle != null) {
            temps += PrinterTemperatureData(
                index = 1,
                type = PrinterTemperatureData.Type.Tool,
                actualTemp = status.tempOfNozzle,
                targetTemp = status.tempTargetNozzle?.toDouble()
            )
        }

        return temps
    }

    /**
     * Exactly one part fan is reported. Its speed is taken from Print first, then ModelFan, then
     * AuxiliaryFan, and is 0 when none are set.
     */
    override fun getFan(): List<PrinterFanData> = listOf(
        PrinterFanData(
            index = 0,
            name = PrinterFanData.NAME_PART_FAN,
            speedPercent = status.currentFanSpeed?.Print ?: status.currentFanSpeed?.ModelFan ?: status.currentFanSpeed?.AuxiliaryFan ?: 0,
            type = PrinterFanData.Type.Tool,
            supportedSpeed = listOf(),
        )
    )

    /**
     * Progress arrives as a whole percent, so 45 becomes 0.45. Null when there is no PrintInfo or
     * no Progress.
     */
    override fun getPrintProgress(): PrinterPrintProgressData? {
        val progress = status.printInfo?.Progress ?: return null
        return PrinterPrintProgressData(progressFraction = progress / 100.0f)
    }

    /**
     * Never null: a missing PrintInfo or missing layer counts are reported as 0.
     */
    override fun getLayer(): PrinterLayerData {
        return status.printInfo.let {
            PrinterLayerData(
                currentLayer = it?.CurrentLayer ?: 0,
                totalLayer = it?.TotalLayers ?: 0
            )
        }
    }

    /**
     * Several raw codes share a state: 0 and 1 are printing, 2 and 8 pausing, 3 and 4 paused. Any
     * other code, or no PrintInfo, falls through to a "Status ..." text.
     */
    override fun getState(): String = when (status.printInfo?.Status) {
        0 -> PrinterFamilies.CentauriCarbon2.STATE_PRINTING
        1 -> PrinterFamilies.CentauriCarbon2.STATE_PRINTING
        2 -> PrinterFamilies.CentauriCarbon2.STATE_PAUSING
        3 -> PrinterFamilies.CentauriCarbon2.STATE_PAUSED
        4 -> PrinterFamilies.CentauriCarbon2.STATE_PAUSED
        8 -> PrinterFamilies.CentauriCarbon2.STATE_PAUSING
        9 -> PrinterFamilies.CentauriCarbon2.STATE_OPERATIONAL
        else -> "Status ${status.printInfo}"
    }

    /**
     * Every field defaults to null, so keys absent from a message still decode.
     */
    @Serializable
    data class Status(
        @SerialName("CurrentStatus") val currentStatus: List<Int>? = null,
        @SerialName("TimeLapseStatus") val timeLapseStatus: Int? = null,
        @SerialName("PlatFormType") val platFormType: Int? = null,
        @SerialName("TempOfHotbed") val tempOfHotbed: Double? = null,
        @SerialName("TempOfNozzle") val tempOfNozzle: Double? = null,
        @SerialName("TempOfBox") val tempOfBox: Double? = null,
        @SerialName("TempTargetHotbed") val tempTargetHotbed: Int? = null,
        @SerialName("TempTargetNozzle") val tempTargetNozzle: Int? = null,
        @SerialName("TempTargetBox") val tempTargetBox: Int? = null,
        @SerialName("CurrenCoord") val currentCoord: String? = null, //coords
        @SerialName("CurrentFanSpeed") val currentFanSpeed: FanSpeed? = null,
        @SerialName("ZOffset") val zOffset: Double? = null,
        @SerialName("LightStatus") val lightStatus: LightStatus? = null,
        @SerialName("PrintInfo") val printInfo: PrintInfo? = null,
    ) {

        @Serializable
        class FanSpeed(
            val ModelFan: Int?, //part-cooling
            val AuxiliaryFan: Int?, // M106 P2
            val Print: Int?, //M106 P3
        )

        @Serializable
        class LightStatus(
            val SecondLightStatus: Int?, //off (0 when off, 255 when on)
            val RgbLightStatus: List<Int>? //rgb and blue?
        )

        @Serializable
        class PrintInfo(
            val Status: Int?,
            val CurrentLayer: Int?, //layer
            val TotalLayers: Int?, //total-layers
            val Filename: String?, //filename
            val TaskId: String?, //taskid
            val Progress: Int?, //progress
            val TotalTicks: Int?, //total-ticks
            val CurrentTick: Int?, //current-ticks
            val PrintId: String?, //print-id
            val Exposure: ExposureData?,
            val ErrorNumber: Int?,
            val Key: Int?,
        )

        @Serializable
        class ExposureData(
            val ExposureTime: Double?,
            val MotorDownTime: Double?,
        )

    }
}
