/*
 * Decodes Octolapse plugin payloads into a type, optional errors and an optional snapshot plan
 * preview. Every field defaults to null, so partial payloads still decode. The class implements
 * both OctoMessage and Message and can be passed wherever either is expected.
 */
package de.norlevo.octoapp.engine.octoprint.dto.message

import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoMessage
import de.norlevo.octoapp.engine.octoprint.dto.plugins.octolapse.OctolapseSnapshotPlanPreview
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A push message of the Octolapse plugin, also the answer of its settings-and-state request.
 * Unknown types decode as null.
 */
@Serializable
data class OctolapsePluginMessage(
    val type: Type? = null,
    val errors: List<Error>? = null,
    @SerialName("snapshot_plan_preview") val snapshotPlanPreview: OctolapseSnapshotPlanPreview? = null,
) : OctoMessage, Message {
    /**
     * Each error has an optional name and description.
     */
    @Serializable
    data class Error(
        val name: String? = null,
        val description: String? = null,
    )

    @Serializable
    enum class Type {
        /**
         * SerialName maps the plugin's hyphenated type strings onto these constants.
         */
        @SerialName("gcode-preprocessing-start") GcodePreProcessingStart,
        @SerialName("gcode-preprocessing-update") GcodePreProcessingUpdate,
        @SerialName("timelapse-start") TimelapseStart,
        @SerialName("snapshot-plan-complete") SnapshotPlanComplete,
    }
}
