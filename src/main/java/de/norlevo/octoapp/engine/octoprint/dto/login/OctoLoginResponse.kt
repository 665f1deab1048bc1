/*
 * Serializable login reply; absent keys decode to null, an empty group list, or non-admin.
 */
package de.norlevo.octoapp.engine.octoprint.dto.login

import kotlinx.serialization.Serializable

@Serializable
data class OctoLoginResponse(
    val session: String? = null,
    val name: String? = null,
    val groups: List<String> = listOf(),
    val admin: Boolean = false
)
