package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Has no properties of its own.
 */
@Serializable
class BambuStatus(
) : PrinterStatus {

    /**
     * A null ams list means the key was absent, which differs from an empty list.
     */
    @Serializable
    data class Ams(
        val ams: List<Am>? = null,
    ) {
        // A single AMS unit with its climate readings and trays
        @Serializable
        data class Am(
            val humidity: Float? = null,
            @SerialName("humidity_raw") val humidityRaw: Float? = null,
            val id: String? = null,
            val temp: Float? = null,
            val tray: List<Tray>? = null,
        ) {
            /**
             * Every tray field is nullable with a null default, so missing keys decode to null.
             * Temperatures, times and weight are typed String, so callers must parse them; only
             * remain is an Int.
             */
            @Serializable
            data class Tray(
                val bedTemp: String? = null,
                val bedTempType: String? = null,
                val cols: List<String>? = null,
                val dryingTemp: String? = null,
                val dryingTime: String? = null,
                val id: String? = null,
                val nozzleTempMax: String? = null,
                val nozzleTempMin: String? = null,
                val remain: Int? = null,
                val tagUid: String? = null,
                val trayColor: String? = null,
                val trayDiameter: String? = null,
                val trayIdName: String? = null,
                val trayInfoIdx: String? = null,
                val traySubBrands: String? = null,
                val trayType: String? = null,
                val trayUuid: String? = null,
                val trayWeight: String? = null,
                val xcamInfo: String? = null,
            )
        }
    }
}
