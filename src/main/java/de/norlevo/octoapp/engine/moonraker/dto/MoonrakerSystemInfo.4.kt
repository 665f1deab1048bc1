package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The nested SystemInfo and its CpuInfo hold the CPU and hardware details reported by the system info.
@Serializable
data class MoonrakerSystemInfo(
    @SerialName("system_info") val systemInfo: SystemInfo? = null,
) {
    /**
     * cpuInfo defaults to null, so a system_info object without cpu_info still decodes.
     */
    @Serializable
    data class SystemInfo(
        @SerialName("cpu_info") val cpuInfo: CpuInfo? = null,
    ) {
        /**
         * Every field is nullable with a null default, so a reply that omits any of these keys
         * still decodes.
         */
        @Serializable
        data class CpuInfo(
            val bits: String? = null,
            @SerialName("cpu_count") val cpuCount: Int? = null,
            @SerialName("cpu_desc") val cpuDesc: String? = null,
            @SerialName("hardware_desc") val hardwareDesc: String? = null,
            @SerialName("memory_units") val memoryUnits: String? = null,
            val model: String? = null,
            val processor: String? = null,
            @SerialName("serial_number") val serialNumber: String? = null,
            @SerialName("total_memory") val totalMemory: Int? = null,
        )
    }
}
