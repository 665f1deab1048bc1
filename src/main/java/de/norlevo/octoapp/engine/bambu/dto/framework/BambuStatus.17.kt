package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A status may arrive without print data, so print is nullable and readers must handle null.
 */
@Serializable
data class BambuStatus(
    val print: PrintStatus?
) : PrinterStatus {

    /**
     * Every field defaults to null, so a tray object missing any key still decodes. Temperatures,
     * weight and diameter stay strings; only remain is read as an Int.
     */
    @Serializable
    data class VtTray(
        val bedTemp: String? = null,
        @SerialName("bed_temp_type") val bedTempType: String? = null,
        val cols: List<String>? = null,
        @SerialName("drying_temp") val dryingTemp: String? = null,
        @SerialName("drying_time")val dryingTime: String? = null,
        val id: String? = null,
        @SerialName("nozzle_temp_max")val nozzleTempMax: String? = null,
        @SerialName("nozzle_temp_min")val nozzleTempMin: String? = null,
        val remain: Int? = null,
        @SerialName("tag_uid") val tagUid: String? = null,
        @SerialName("tray_color") val trayColor: String? = null,
        @SerialName("tray_diameter")val trayDiameter: String? = null,
        @SerialName("tray_id_name")val trayIdName: String? = null,
        @SerialName("tray_info_idx")val trayInfoIdx: String? = null,
        @SerialName("tray_sub_brands")val traySubBrands: String? = null,
        @SerialName("tray_type")val trayType: String? = null,
        @SerialName("tray_uuid")val trayUuid: String? = null,
        @SerialName("tray_weight")val trayWeight: String? = null,
        @SerialName("xcam_info") val xcamInfo: String? = null,
    )
}
