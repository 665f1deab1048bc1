package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Mainsail's settings database as returned by Moonraker. Every section is optional
 * and defaults to null when it is missing.
 */
@Serializable
data class MoonrakerMainsailDatabase(
    val console: Console? = null,
    val control: Control? = null,
    val gcodeViewer: GcodeViewer? = null,
    @SerialName("gcodehistory") val gcodeHistory: GcodeHistory? = null,
    val general: General? = null,
    val initVersion: String? = null,
    val macros: Macros? = null,
    val miscellaneous: Miscellaneous? = null,
    val presets: Presets? = null,
    val uiSettings: UiSettings? = null,
    val view: View? = null,
) {
    /**
     * An empty companion lets extension members be declared on the type itself.
     */
    companion object;

    @Serializable
    data class Console(
        @SerialName("cleared_since") val clearedSince: Long? = null,
        val hideWaitTemperatures: Boolean? = null
    ) {
        companion object
    }

    /**
     * Every field defaults to null, so absent keys decode without error.
     */
    @Serializable
    data class Control(
        @SerialName("enableXYHoming") val enableXYHoming: Boolean? = null,
        @SerialName("extruder") val extruder: Extruder? = null,
        @SerialName("selectedCrossStep") val selectedCrossStep: Int? = null,
        @SerialName("style") val style: String? = null,
        @SerialName("offsetsZ") val offsetsZ: List<Float>? = null,
    ) {
        @Serializable
        data class Extruder(
            @SerialName("feedamount") val feedamount: Float? = null,
            @SerialName("feedrate") val feedrate: Float? = null,
        )
    }

    @Serializable
    data class GcodeHistory(
        @SerialName("entries")
        val entries: List<String?>? = null,
    )

    @Serializable
    data class GcodeViewer(
        @SerialName("klipperCache")
        val klipperCache: KlipperCache? = null,
    ) {
        /**
         * Missing keys decode as null, and each axis list may hold null entries.
         */
        @Serializable
        data class KlipperCache(
            @SerialName("axis_maximum")
            val axisMaximum: List<Float?>? = null,
            @SerialName("axis_minimum")
            val axisMinimum: List<Float?>? = null,
            @SerialName("kinematics")
            val kinematics: String? = null,
        )
    }

    @Serializable
    data class Macros(
        val mode: String? = null,
    )

    /**
     * Every field defaults to null, so missing keys decode without error.
     */
    @Serializable
    data class General(
        @SerialName("printername")
        val printerName: String? = null,
        val calcPrintProgress: String? = null,
        val calcEstimateTime: List<String>? = null,
        val calcEtaTime: List<String>? = null,
    )

    /**
     * Entries stay raw JSON objects, left unparsed here.
     */
    @Serializable
    data class Miscellaneous(
        val entries: Map<String, JsonObject>? = null,
    )

    /**
     * Both fields default to null, so a database lacking either key still deserializes.
     */
    @Serializable
    data class Presets(
        val cooldownGcode: String? = null,
        val presets: Map<String, Preset>? = null,
    ) {
        @Serializable
        data class Preset(
            val gcode: String? = null,
            val name: String? = null,
            val values: Map<String, Component>? = null,
        ) {
            /**
             * Nothing here enforces which of bool or value is set.
             */
            @Serializable
            data class Component(
                val bool: Boolean? = null,
                val type: String? = null,
                val value: Float? = null
            )
        }
    }

    /**
     * Every field defaults to null, so a stored entry missing any key still deserializes.
     */
    @Serializable
    data class UiSettings(
        val navigationStyle: String? = null,
        val logo: String? = null,
        val primary: String? = null
    )

    /**
     * Each section is optional; absent sections decode as null.
     */
    @Serializable
    data class View(
        val configfiles: Configfiles? = null,
        val gcodefiles: Gcodefiles? = null,
        val tempchart: Tempchart? = null,
        val webcam: Webcam? = null
    ) {
        // Optional file browser settings; missing values decode as null
        @Serializable
        data class Configfiles(
            val hideBackupFiles: Boolean? = null,
            val showHiddenFiles: Boolean? = null,
        )

        /**
         * Every field defaults to null, so absent keys still decode.
         */
        @Serializable
        data class Gcodefiles(
            val countPerPage: Int? = null,
            val hideMetadataColumns: List<String?>? = null,
            val orderMetadataColumns: List<String?>? = null,
            val sortBy: String? = null,
            val sortDesc: Boolean? = null
        )

        @Serializable
        data class Tempchart(
            val autoscale: Boolean? = null,
        )

        @Serializable
        data class Webcam(
            @SerialName("currentCam")
            val currentCam: CurrentCam? = null
        ) {
            /**
             * Both fields default to null, so either key may be missing.
             */
            @Serializable
            data class CurrentCam(
                @SerialName("dashboard")
                val dashboard: String? = null,
                @SerialName("page")
                val page: String? = null
            )
        }
    }
}
