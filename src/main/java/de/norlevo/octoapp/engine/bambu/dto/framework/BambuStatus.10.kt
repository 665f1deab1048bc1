package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The ams field defaults to null, so a status payload without that key still decodes.
 */
@Serializable
data class BambuStatus(
    private val ams: Ams? = null,
) : PrinterStatus {

    @Serializable
    data class Ams(
        private val ams: List<Am>? = null,
    ) {

        /**
         * The id field has no default, so an AMS entry without "id" fails decoding of the whole
         * status. Private fields are still read by the generated serializer.
         */
        @Serializable
        data class Am(
            private val id: String,
            private val humidity: Int? = null,
            private val humidity_raw: Int? = null,
            private val temp: String? = null,

            private val tray: List<Tray>? = null,
        ) {

            /**
             * Every field is optional, so a tray with any subset of keys decodes. SerialName maps
             * the snake_case wire keys to camelCase properties.
             */
            @Serializable
            data class Tray(
                @SerialName("bed_temp") val bedTemp: String? = null,
                @SerialName("bed_temp_type") val bedTempType: String? = null,
                @SerialName("cols") val cols: List<String>? = null,
                @SerialName("drying_temp") val dryingTemp: String? = null,
                @SerialName("drying_time") val dryingTime: String? = null,
                @SerialName("id") val id: String? = null,
                @SerialName("nozzle_temp_max") val nozzleTempMax: String? = null,
                @SerialName("nozzle_temp_min") val nozzleTempMin: String? = null,
                @SerialName("remain") val remain: Int? = null,
                @SerialName("tag_uid") val tagUid: String? = null,
                @SerialName("tray_color") val trayColor: String? = null,
                @SerialName("tray_diameter") val trayDiameter: String? = null,
                @SerialName("tray_id_name") val trayIdName: String? = null,
                @SerialName("tray_info_idx") val trayInfoIdx: String? = null,
                @SerialName("tray_sub_brands") val traySubBrands: String? = null,
                @SerialName("tray_type") val trayType: String? = null,
                @SerialName("tray_uuid") val trayUuid: String? = null,
                @SerialName("tray_weight") val trayWeight: String? = null,
                @SerialName("xcam_info") val xcamInfo: String? = null,
            )
        }
    }
}
