/*
 * Models a decoded timelapse status with an enabled flag, its config, and two file lists.
 */
package de.norlevo.octoapp.engine.octoprint.dto.timelapse

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a field is absent from the input.
 */
@Serializable
data class OctoTimelapseStatus(
    val enabled: Boolean = false,
    val config: OctoTimelapseConfig = OctoTimelapseConfig(),
    val files: List<OctoTimelapseFile> = emptyList(),
    val unrendered: List<OctoTimelapseFile> = emptyList(),
)
