package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

/**
 * A file root registered with Moonraker, e.g. "gcodes", "config" or "timelapse".
 */
@Serializable
data class MoonrakerFileRoot(
    val name: String,
    val path: String? = null,
    val permissions: String? = null,
)
