/*
 * Decodes an incoming message carrying only nullable jsonrpc and method strings, which default to
 * null when absent.
 */
package de.norlevo.octoapp.engine.moonraker.dto.incoming

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerNotifyKlippyReady(
    val jsonrpc: String? = null,
    val method: String? = null,
) : MoonrakerIncomingMessage
