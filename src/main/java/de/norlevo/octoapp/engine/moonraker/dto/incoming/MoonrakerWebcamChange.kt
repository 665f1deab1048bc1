/*
 * Models an incoming Moonraker JSON-RPC notification whose params hold webcam lists; jsonrpc and
 * method may be absent.
 */
package de.norlevo.octoapp.engine.moonraker.dto.incoming

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerWebcamList
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerWebcamChange(
    val jsonrpc: String? = null,
    val method: String? = null,
    val params: List<MoonrakerWebcamList>
) : MoonrakerIncomingMessage
