/*
 * Defines the typed messages of OctoPrint's push connection, all implementing OctoMessage. The
 * top-level variants cover the connection handshake, re-authentication, unrecognised payloads and
 * the Current state snapshot, while Event groups server events, most as payload-free objects and a
 * few carrying data. Defaults on many fields let sparse JSON still decode.
 */
package de.norlevo.octoapp.engine.octoprint.dto.event

import de.norlevo.octoapp.engine.framework.json.InstantSerializer
import de.norlevo.octoapp.engine.octoprint.dto.files.OctoFileOrigin
import de.norlevo.octoapp.engine.octoprint.dto.job.OctoJobInformation
import de.norlevo.octoapp.engine.octoprint.dto.job.OctoProgressInformation
import de.norlevo.octoapp.engine.octoprint.dto.printer.OctoPrinterState
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * A message of OctoPrint's push connection. Not sealed: plugin messages implement it in their own
 * package.
 */
interface OctoMessage {

    /**
     * Has no fields, so nothing of the payload it stands for is kept.
     */
    @Serializable
    class UnknownMessage : OctoMessage

    @Serializable
    class ReAuthRequired : OctoMessage

    /**
     * A missing config_hash decodes to the literal "none" rather than null, while the two version
     * fields fall back to null.
     */
    @Serializable
    data class Connected(
        val version: String? = null,
        @SerialName("config_hash") val configHash: String = "none",
        @SerialName("display_version") val displayVersion: String? = null,
    ) : OctoMessage

    /**
     * Sealed inside the open interface, so a when over Event subtypes can be exhaustive even
     * though OctoMessage itself cannot.
     */
    sealed class Event : OctoMessage {
        /**
         * configHash has no default, so with kotlinx.serialization's default settings the key must
         * be present, though its value may be null.
         */
        @Serializable
        data class SettingsUpdated(
            @SerialName("config_hash") val configHash: String?,
        ) : Event()

        @Serializable
        data object Connecting : Event()

        @Serializable
        data object Disconnected : Event()

        @Serializable
        data object PrinterStateChanged : Event()

        @Serializable
        data object MovieDone : Event()

        @Serializable
        data object MovieFailed : Event()

        @Serializable
        data object MovieRendering : Event()

        @Serializable
        data object PrinterProfileModified : Event()

        @Serializable
        data object PrintCancelled : Event()

        @Serializable
        data object PrintDone : Event()

        @Serializable
        data object PrintCancelling : Event()

        @Serializable
        data object PrintFailed : Event()

        @Serializable
        data object PrintPaused : Event()

        @Serializable
        data object PrintPausing : Event()

        @Serializable
        data object PrintResumed : Event()

        @Serializable
        data object PrintStarted : Event()

        @Serializable
        data object UpdatedFiles : Event()

        @Serializable
        data class FileSelected(
            val origin: OctoFileOrigin,
            val name: String,
            val path: String
        ) : Event()

        /**
         * Carries only the event's type name and no payload.
         */
        @Serializable
        data class Unknown(val type: String) : Event()

        @Serializable
        data class PrinterConnected(
            val baudrate: Int?,
            val port: String?,
        ) : Event()

        /**
         * None of these nullable fields has a default, so each key is expected in the JSON,
         * possibly as null.
         */
        @Serializable
        data class FirmwareData(
            @JsonNames("name", "firmwareName") val firmwareName: String?, // May also arrive as "name"
            val machineType: String?,
            val extruderCount: Int?,
        ) : Event()
    }

    /**
     * All fields except offsets and serverTime have defaults. isHistoryMessage is false and
     * originHash is 0 unless the payload sets them, and serverTime is parsed through
     * InstantSerializer.
     */
    @Serializable
    data class Current(
        val logs: List<String> = emptyList(),
        val temps: List<OctoHistoricTemperatureData> = emptyList(),
        val state: OctoPrinterState.State = OctoPrinterState.State(),
        val progress: OctoProgressInformation = OctoProgressInformation(),
        val job: OctoJobInformation = OctoJobInformation(),
        val offsets: Map<String, Float>?,
        @Serializable(with = InstantSerializer::class) val serverTime: Instant,
        val isHistoryMessage: Boolean = false,
        val originHash: Int = 0,
    ) : OctoMessage
}
