/*
 * Serializable G-code response notice whose fields, including the params string list, are null
 * when missing from decoded JSON.
 */
package de.norlevo.octoapp.engine.moonraker.dto.incoming

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerNotifyGcodeResponse(
    val jsonrpc: String? = null,
    val method: String? = null,
    val params: List<String>? = null,
) : MoonrakerIncomingMessage
