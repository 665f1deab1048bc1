/*
 * Models an incoming service state change notification whose params hold maps from string keys to
 * ServiceState values.
 */
package de.norlevo.octoapp.engine.moonraker.dto.incoming

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSystemInfo
import kotlinx.serialization.Serializable

/**
 * params has no default, so kotlinx.serialization decoding fails when the field is absent.
 */
@Serializable
data class MoonrakerNotifyServiceStateChange(
    val jsonrpc: String? = null,
    val method: String? = null,
    val params: List<Map<String, MoonrakerSystemInfo.SystemInfo.ServiceState>>,
) : MoonrakerIncomingMessage
