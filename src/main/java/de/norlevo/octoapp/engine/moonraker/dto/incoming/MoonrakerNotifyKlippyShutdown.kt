/*
 * Has the same two nullable fields as the ready message, so only the class itself tells the two
 * apart.
 */
package de.norlevo.octoapp.engine.moonraker.dto.incoming

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerNotifyKlippyShutdown(
    val jsonrpc: String? = null,
    val method: String? = null,
) : MoonrakerIncomingMessage
