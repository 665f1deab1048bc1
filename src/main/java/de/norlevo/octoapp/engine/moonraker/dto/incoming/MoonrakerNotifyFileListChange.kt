/*
 * Serializable file-list-change notice holding only the JSON-RPC version and method, each null
 * when absent.
 */
package de.norlevo.octoapp.engine.moonraker.dto.incoming

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerNotifyFileListChange(
    val jsonrpc: String? = null,
    val method: String? = null,
) : MoonrakerIncomingMessage
