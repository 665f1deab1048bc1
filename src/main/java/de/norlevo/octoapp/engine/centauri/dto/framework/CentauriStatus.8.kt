package de.norlevo.octoapp.engine.centauri.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class CentauriStatus(
    private val status: Status,
    @SerialName("Control") private val control: Control,
    @SerialName("Attributes") private val attributes: Attributes
) : PrinterStatus {
    @Serializable
    @Suppress("PropertyName")
    class Status(
        @SerialName("TempOfUbox") val boxTemp: Double = 0.0,
        @SerialName("FanSpeed") val fanSpeed: FanSpeed = FanSpeed(),
        @SerialName("CurrentStatus") val currentStatus: List<PrinterStatusEnum> = listOf(PrinterStatusEnum.Stopped, PrinterStatusEnum.Homing),
        @SerialName("LightStatus") val lightStatus: LightStatus = LightStatus(),

        @SerialName("CurrentLayer") val CurrentLayer: Int = 0,
        @SerialName("TotalLayer") val TotalLayer: Int = 0,
        @SerialName("ZAxisCoordinate") val ZAxisCoordinate: Double = 0.0
    ) {

        /**
         * Only fan speeds, lights and an empty status list fall back to the previous reading.
         * Temperature, layers and Z are always taken from this reading, even when they are 0 only
         * because the field was absent. A missing CurrentStatus decodes to the non-empty default,
         * so only an explicit empty list keeps the previous status.
         */
        fun backfillWith(previous: Status) = Status(
            boxTemp = boxTemp,
            fanSpeed = fanSpeed.backfillWith(previous.fanSpeed),
            currentStatus = currentStatus.takeIf { it.isNotEmpty() } ?: previous.currentStatus,
            lightStatus = lightStatus.backfillWith(previous.lightStatus),

            CurrentLayer = CurrentLayer,
            TotalLayer = TotalLayer,
            ZAxisCoordinate = ZAxisCoordinate
        )

        /**
         * Speeds are nullable so an absent field stays distinct from a real speed of 0 and can be
         * backfilled.
         */
        @Serializable
        data class FanSpeed(
            @SerialName("ModelFan") val modelFan: Int? = null,
            @SerialName("AuxiliaryFan") val auxiliaryFan: Int? = null,
            @SerialName("BoxFan") val boxFan: Int? = null,
        ) {
            // Missing speeds are taken from the previous reading
            fun backfillWith(previous: FanSpeed) = FanSpeed(
                modelFan = modelFan ?: previous.modelFan,
                auxiliaryFan = auxiliaryFan ?: previous.auxiliaryFan,
                boxFan = boxFan ?: previous.boxFan
            )
        }

        @Serializable
        data class LightStatus(
            @SerialName("SecondLight") val secondLight: Int? = null,
            @SerialName("RgbLight") val rgbLight: List<Int>? = null,
        ) {
            // Missing light values are taken from the previous reading
            fun backfillWith(previous: LightStatus) = LightStatus(
                secondLight = secondLight ?: previous.secondLight,
                rgbLight = rgbLight ?: previous.rgbLight
            )
        }
    }
}
