package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Centauri2Status(
    @SerialName("diag_ptr") val diagPtr: Int?,
    @SerialName("fan_speed_pct") val fanSpeedPct: Int?,
) : PrinterStatus {

    /**
     * Every field defaults to null, so a tray missing any key still decodes.
     */
    @Serializable
    data class TrayInfo(
        /**
         * Tray id
         */
        @SerialName("tray_id")
        val trayId: Int? = null,

        /**
         * Brand of filament
         */
        val brand: String? = null,

        /**
         * Type of filament
         */
        @SerialName("filament_type")
        val filamentType: String? = null,

        /**
         * Name of the filament
         */
        @SerialName("filament_name")
        val filamentName: String? = null,

        /**
         * Color of the filament
         */
        @SerialName("filament_color")
        val filamentColor: String? = null,

        /**
         * Minimum nozzle temp
         */
        @SerialName("min_nozzle_temp")
        val minNozzleTemp: Int? = null,

        /**
         * Maximum nozzle temp
         */
        @SerialName("max_nozzle_temp")
        val maxNozzleTemp: Int? = null,

        /**
         * 0 is empty, 1 is loaded but not active, 2 is loaded and active
         */
        val status: Int? = null
    ) {

        /**
         * A null status makes isEmpty, isLoaded and isActive all false.
         */
        val isEmpty
            get() = status == 0

        /**
         * True only for status 1; an active tray (status 2) also holds filament but gives false
         * here, so check isActive as well when asking whether a tray is loaded.
         */
        val isLoaded
            get() = status == 1

        val isActive
            get() = status == 2

        companion object
    }
}
