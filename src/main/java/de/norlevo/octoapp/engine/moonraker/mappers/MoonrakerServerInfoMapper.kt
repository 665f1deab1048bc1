/*
 * Turns Moonraker's server info into the engine's version info.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.version.VersionInfo
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerServerInfo

/**
 * A missing Moonraker version shows as "unknown" in both the version and the text.
 */
fun MoonrakerServerInfo.map() = VersionInfo(
    apiVersion = apiVersionString,
    serverVersion = moonrakerVersion ?: "unknown",
    serverVersionText = "Moonraker ${moonrakerVersion ?: "unknown"}",
)
