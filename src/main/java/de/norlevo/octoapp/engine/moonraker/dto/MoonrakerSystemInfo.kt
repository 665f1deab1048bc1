package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// System information as reported by Moonraker, wrapped in a "system_info" object.
@Serializable
internal data class MoonrakerSystemInfo(
    @SerialName("system_info") val systemInfo: SystemInfo? = null,
) {
    /**
     * Every field is nullable and defaults to null, so a reply that omits any key still decodes.
     * Network and service state are maps keyed by whatever names the server sends.
     */
    @Serializable
    internal data class SystemInfo(
        @SerialName("available_services") val availableServices: List<String>? = null,
        @SerialName("canbus") val canbus: Canbus? = null,
        @SerialName("cpu_info") val cpuInfo: CpuInfo? = null,
        @SerialName("distribution") val distribution: Distribution? = null,
        @SerialName("instance_ids") val instanceIds: InstanceIds? = null,
        @SerialName("network") val network: Map<String, NetworkInterface>? = null,
        @SerialName("python") val python: Python? = null,
        @SerialName("sd_info") val sdInfo: SdInfo? = null,
        @SerialName("service_state") val serviceState: Map<String, ServiceState>? = null,
        @SerialName("virtualization") val virtualization: Virtualization? = null,
    )

}
