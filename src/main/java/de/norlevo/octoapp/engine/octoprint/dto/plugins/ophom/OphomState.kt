/*
 * Serializable plugin state; isOn is true when either optional integer field equals 1, and null
 * counts as off.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.ophom

import kotlinx.serialization.Serializable

@Serializable
data class OphomState(
    val response: Int? = null,
    val reponse: Int? = null
) {
    fun isOn(): Boolean {
        return response == 1 || reponse == 1
    }
}
