/*
 * Serializable incoming message that keeps only the JSON-RPC version and method strings, each null
 * when absent.
 */
package de.norlevo.octoapp.engine.moonraker.dto.incoming

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerNotifyHistoryChange(
    val jsonrpc: String? = null,
    val method: String? = null,
) : MoonrakerIncomingMessage
