/*
 * Every field of this nested snapshot plan data is optional, so missing keys decode as nulls
 * instead of errors. The outer snapshot_plans object wraps both the list of plans and the print
 * volume.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.octolapse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Octolapse's preview of where it will take snapshots, one plan per layer; the job id addresses
 * the plan when accepting or cancelling it.
 */
@Serializable
data class OctolapseSnapshotPlanPreview(
    @SerialName("job_id") val jobId: String? = null,
    @SerialName("snapshot_plans") val snapshotPlans: SnapshotPlans? = null,
) {
    /**
     * This object sits under a key with the same name as the list it contains.
     */
    @Serializable
    data class SnapshotPlans(
        @SerialName("snapshot_plans") val snapshotPlans: List<SnapshotPlan>? = null,
        val volume: Volume? = null,
    )

    /**
     * Each plan has a start position, a return position and its steps.
     */
    @Serializable
    data class SnapshotPlan(
        @SerialName("initial_position") val initialPosition: Position? = null,
        @SerialName("return_position") val returnPosition: Position? = null,
        val steps: List<Position>? = null,
    )

    @Serializable
    data class Volume(
        val width: Float? = null,
        val depth: Float? = null,
        val height: Float? = null,
        val origin: Origin? = null,
    )

    /**
     * Only x and y are decoded.
     */
    @Serializable
    data class Position(
        val x: Float? = null,
        val y: Float? = null,
    )

    @Serializable
    enum class Origin {
        /**
         * Maps the snake_case origin strings of the volume.
         */
        @SerialName("center") Center,
        @SerialName("front_left") FrontLeft,
    }
}
