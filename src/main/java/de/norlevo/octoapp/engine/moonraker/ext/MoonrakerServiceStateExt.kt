package de.norlevo.octoapp.engine.moonraker.ext

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSystemInfo.SystemInfo.ServiceState

/**
 * A system service of the printer's host with its state, null when the host reported none.
 */
data class MoonrakerService(val name: String, val state: ServiceState?)

private fun Map<String, ServiceState>?.service(prefix: String) = this
    ?.entries
    ?.firstOrNull { it.key.startsWith(prefix, ignoreCase = true) }
    ?.let { MoonrakerService(name = it.key, state = it.value) }

/**
 * The companion plugin's service ("octoapp", or e.g. "octoapp-2" on a second instance).
 */
val Map<String, ServiceState>?.octoapp get() = service("octoapp")

val Map<String, ServiceState>?.obico get() = service("moonraker-obico")

val Map<String, ServiceState>?.octoEverywhere get() = service("octoeverywhere")

/**
 * All services for the log, e.g. "klipper=Active, octoapp=Inactive".
 */
val Map<String, ServiceState>?.description
    get() = this?.entries?.joinToString { "${it.key}=${it.value.activeState}" } ?: "none"

/**
 * Both maps joined, the right one winning on equal names; null only when both are null.
 */
operator fun Map<String, ServiceState>?.plus(other: Map<String, ServiceState>?): Map<String, ServiceState>? = when {
    this == null -> other
    other == null -> this
    else -> toMutableMap().apply { putAll(other) }
}
