/*
 * Holds one timelapse file entry decoded from JSON, with optional metadata and three status flags
 * that default to false when absent.
 */
package de.norlevo.octoapp.engine.octoprint.dto.timelapse

import de.norlevo.octoapp.engine.framework.json.InstantSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * The JSON key "timestamp" fills date through InstantSerializer, while name and bytes must be
 * present.
 */
@Serializable
data class OctoTimelapseFile(
    val name: String,
    val bytes: Long,
    @SerialName("timestamp") @Serializable(with = InstantSerializer::class) val date: Instant? = null,
    val url: String? = null,
    val thumbnail: String? = null,
    val processing: Boolean = false,
    val rendering: Boolean = false,
    val recording: Boolean = false
)
