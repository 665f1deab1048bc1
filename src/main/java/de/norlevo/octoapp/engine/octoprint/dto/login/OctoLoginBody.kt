/*
 * Serializable login request; defaults give a passive login without user or password, remember
 * off.
 */
package de.norlevo.octoapp.engine.octoprint.dto.login

import kotlinx.serialization.Serializable

@Serializable
class OctoLoginBody(
    val passive: Boolean = true,
    val user: String? = null,
    val pass: String? = null,
    val remember: Boolean = false
)
