/*
 * Incoming message with the same shape, holding just the optional JSON-RPC version and method,
 * which default to null.
 */
package de.norlevo.octoapp.engine.moonraker.dto.incoming

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerNotifyKlippyDisconnected(
    val jsonrpc: String? = null,
    val method: String? = null,
) : MoonrakerIncomingMessage
