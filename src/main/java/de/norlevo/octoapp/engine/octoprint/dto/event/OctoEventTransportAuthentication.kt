/*
 * Serializable payload carrying a single auth string for the event transport.
 */
package de.norlevo.octoapp.engine.octoprint.dto.event

import kotlinx.serialization.Serializable

@Serializable
data class OctoEventTransportAuthentication(val auth: String)
