package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a report missing any of these keys still decodes. A missing
 * sequence_id reads as "0", and the JSON "command" key fills the sourceCommand that PrinterStatus
 * requires.
 */
@Serializable
data class BambuStatus(
    val ams: Ams? = null,
    @SerialName("sequence_id")
    val sequenceId: String = "0",
    @SerialName("command")
    override val sourceCommand: String? = null,
) : PrinterStatus {

    /**
     * All fields are nullable with null defaults, so a tray object that sends only some keys still
     * decodes. Values stay as raw strings here and are not parsed.
     */
    @Serializable
    data class VtTray(
        @SerialName("bed_temp")
        val bedTemp: String? = null,
        @SerialName("bed_temp_type")
        val bedTempType: String? = null,
        val cols: List<String>? = null,
        @SerialName("drying_temp")
        val dryingTemp: String? = null,
        @SerialName("drying_time")
        val dryingTime: String? = null,
        val id: String? = null,
        @SerialName("nozzle_temp_max")
        val nozzleTempMax: String? = null,
        @SerialName("nozzle_temp_min")
        val nozzleTempMin: String? = null,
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
