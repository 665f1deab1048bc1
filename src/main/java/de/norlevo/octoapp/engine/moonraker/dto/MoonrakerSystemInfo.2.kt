package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class MoonrakerSystemInfo {
    /**
     * Every field defaults to null, so a response that omits any key still decodes; snake_case
     * JSON keys are mapped through SerialName.
     */
    @Serializable
    data class SystemInfo(
        @SerialName("available_services") val availableServices: List<String>? = null,
        val canbus: Canbus? = null,
        @SerialName("cpu_info") val cpuInfo: CpuInfo? = null,
        val distribution: Distribution? = null,
        @SerialName("instance_ids") val instanceIds: InstanceIds? = null,
        val network: Map<String, NetworkInterface>? = null,
        val python: Python? = null,
        @SerialName("sd_info") val sdInfo: SdInfo? = null,
        @SerialName("service_state") val serviceState: Map<String, ServiceState>? = null,
        val virtualization: Virtualization? = null
    ) {

        /**
         * Only the two named slots are read; both may be absent.
         */
        @Serializable
        data class Canbus(
            val can0: Can0? = null,
            val can1: Can1? = null
        )

    }
}
