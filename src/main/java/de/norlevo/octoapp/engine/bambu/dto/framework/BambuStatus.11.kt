package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Top-level status message that implements PrinterStatus. Every field is nullable with a null
 * default, so a message that carries only some keys still decodes and the absent ones stay null.
 * Keep new fields the same way, or partial messages will fail to decode.
 */
@Serializable
@Suppress("PropertyName", "unused")
data class BambuStatus(
    @SerialName("command")
    val command: String? = null,
    @SerialName("msg")
    val msg: Int? = null,
    @SerialName("sequence_id")
    val sequenceId: String? = null,
    @SerialName("print")
    val print: Print? = null,
) : PrinterStatus {

    /**
     * Wrapper for the list stored under the "ams" key. The list is null when the key is absent.
     */
    @Serializable
    data class Ams(
        @SerialName("ams")
        val ams: List<Am>? = null
    ) {

        /**
         * One entry of the "ams" list. Humidity, temperature and id arrive as strings and are kept
         * as strings, so readers parse them themselves. The tray list may be null and may also
         * hold null entries, so check both.
         */
        @Serializable
        data class Am(
            @SerialName("dry_sf_reason")
            val drySfReason: List<String>? = null,
            @SerialName("dry_time")
            val dryTime: Int? = null,
            @SerialName("dry_sub_status")
            val drySubStatus: Int? = null,
            @SerialName("dry_status")
            val dryStatus: Int? = null,
            @SerialName("humidity")
            val humidity: String? = null,
            @SerialName("humidity_raw")
            val humidityRaw: String? = null,
            @SerialName("id")
            val id: String? = null,
            @SerialName("info")
            val info: String? = null,
            @SerialName("temp")
            val temp: String? = null,
            @SerialName("tray")
            val tray: List<Tray?>? = null
        ) {

            // One filament tray: temperatures, colour and identifiers, all optional in the payload
            @Serializable
            data class Tray(
                @SerialName("bed_temp")
                val bedTemp: String? = null,
                @SerialName("bed_temp_type")
                val bedTempType: String? = null,
                @SerialName("cols")
                val cols: List<String>? = null,
                @SerialName("drying_temp")
                val dryingTemp: String? = null,
                @SerialName("drying_time")
                val dryingTime: String? = null,
                @SerialName("id")
                val id: String? = null,
                @SerialName("nozzle_temp_max")
                val nozzleTempMax: String? = null,
                @SerialName("nozzle_temp_min")
                val nozzleTempMin: String? = null,
                @SerialName("remain")
                val remain: Int? = null,
                @SerialName("tag_uid")
                val tagUid: String? = null,
                @SerialName("tray_color")
                val trayColor: String? = null,
                @SerialName("tray_diameter")
                val trayDiameter: String? = null,
                @SerialName("tray_id_name")
                val trayIdName: String? = null,
                @SerialName("tray_info_idx")
                val trayInfoIdx: String? = null,
                @SerialName("tray_sub_brands")
                val traySubBrands: String? = null,
                @SerialName("tray_type")
                val trayType: String? = null,
                @SerialName("tray_uuid")
                val trayUuid: String? = null,
                @SerialName("tray_weight")
                val trayWeight: String? = null,
                @SerialName("xcam_info")
                val xcamInfo: String? = null
            )
        }
    }
}
