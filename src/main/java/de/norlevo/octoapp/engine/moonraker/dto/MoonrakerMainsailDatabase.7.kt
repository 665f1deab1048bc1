package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a database lacking any section still decodes, and callers must
 * handle each being absent.
 */
@Serializable
data class MoonrakerMainsailDatabase(
    val filesystem: Filesystem? = null,
    val general: General? = null,
    val gcodeViewer: GcodeViewer? = null,
    val presets: Presets? = null,
) {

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
}
