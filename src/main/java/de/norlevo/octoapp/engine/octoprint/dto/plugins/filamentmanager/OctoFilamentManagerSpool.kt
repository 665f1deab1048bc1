/*
 * Describes one filament spool for kotlinx.serialization decoding; only id is required, and any
 * missing field takes null or an empty profile.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.filamentmanager

import kotlinx.serialization.Serializable

@Serializable
data class OctoFilamentManagerSpool(
    val id: String,
    val name: String? = null,
    val density: Float? = null,
    val profile: Profile = Profile(),
    val weight: Float? = null,
    val used: Float? = null
) {
    /**
     * Both fields default to null, so a spool decoded without a profile gets a Profile with no
     * vendor or material.
     */
    @Serializable
    data class Profile(
        val vendor: String? = null,
        val material: String? = null
    )
}
