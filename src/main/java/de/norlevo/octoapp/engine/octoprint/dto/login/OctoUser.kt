/*
 * Serializable user record whose absent fields default to empty lists or null.
 */
package de.norlevo.octoapp.engine.octoprint.dto.login

import kotlinx.serialization.Serializable

@Serializable
data class OctoUser(
    val permissions: List<String> = emptyList(),
    val groups: List<String> = emptyList(),
    val name: String? = null
) {
    val isGuest get() = groups.contains("guests")

    /**
     * Exact string match, so an empty permissions list always yields false.
     */
    val canAccessSystemCommands
        get() = permissions.contains("SYSTEM")
}
