/*
 * Deserialized time-lapse video URL reply; an absent url key leaves url null.
 */
package de.norlevo.octoapp.engine.centauri2.dto

import kotlinx.serialization.Serializable

@Serializable
data class Centauri2TimeLapseVideoUrl(
    val url: String? = null
)
