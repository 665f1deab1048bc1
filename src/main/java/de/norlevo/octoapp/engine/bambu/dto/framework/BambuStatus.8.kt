package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import de.norlevo.octoapp.engine.framework.json.SafeFloatSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class BambuStatus : PrinterStatus {

    @Serializable
    data class Ams(
        val ams: List<Am>? = null,
        @SerialName("ams_exist_bits")
        val amsExistBits: String? = null,
        @SerialName("insert_flag")
        val insertFlag: Boolean? = null,
        @SerialName("power_on_flag")
        val powerOnFlag: Boolean? = null,
        @SerialName("tray_exist_bits")
        val trayExistBits: String? = null,
        @SerialName("tray_is_bbl_bits")
        val trayIsBblBits: String? = null,
        @SerialName("tray_now")
        val trayNow: String? = null,
        @SerialName("tray_pre")
        val trayPre: String? = null,
        @SerialName("tray_read_done_bits")
        val trayReadDoneBits: String? = null,
        @SerialName("tray_reading_bits")
        val trayReadingBits: String? = null,
        @SerialName("tray_tar")
        val trayTar: String? = null,
        val version: Int? = null,
    ) {

        /**
         * The float fields use SafeFloatSerializer instead of the default float decoding. Like the
         * outer class, every field defaults to null.
         */
        @Serializable
        data class Am(
            @Serializable(SafeFloatSerializer::class)
            val humidity: Float? = null,
            @Serializable(SafeFloatSerializer::class)
            val humidityRaw: Float? = null,
            val id: String? = null,
            @Serializable(SafeFloatSerializer::class)
            val temp: Float? = null,
            val tray: List<Tray>? = null
        )
    }
}
