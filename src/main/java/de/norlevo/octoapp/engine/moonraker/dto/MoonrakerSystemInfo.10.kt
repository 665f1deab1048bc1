package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The payload sits under a single "system_info" key.
 */
@Serializable
data class MoonrakerSystemInfo(
    @SerialName("system_info") val systemInfo: SystemInfo
) {

    /**
     * Fields without a default must be present or decoding fails. The defaulted ones come out null
     * when their key is absent.
     */
    @Serializable
    data class SystemInfo(
        @SerialName("python") val python: Python,
        @SerialName("cpu_info") val cpuInfo: CpuInfo,
        @SerialName("sd_info") val sdInfo: SdInfo,
        @SerialName("network") val network: Network,
        @SerialName("canbus") val canBus: CanBus,
        @SerialName("system_args") val systemArgs: List<String>,
        @SerialName("available_services") val services: List<String>,
        @SerialName("service_state") val states: Map<String, ServiceState>? = null,
        @SerialName("instance_ids") val instanceIds: Map<String, String?>? = null,
        @SerialName("distribution") val distribution: Distribution? = null,
        @SerialName("provider") val provider: String? = null,
        @SerialName("virtualization") val virtualization: Virtualization? = null
    ) {

        /**
         * Both states default to null, so an entry may carry neither.
         */
        @Serializable
        data class ServiceState(
            @SerialName("active_state") val activeState: ActiveState? = null,
            @SerialName("sub_state") val subState: String? = null
        ) {

            /**
             * Only these three strings map to constants. With default decoder settings, any other
             * active_state string fails decoding of the whole response.
             */
            @Serializable
            enum class ActiveState {
                @SerialName("active")
                Active,

                @SerialName("inactive")
                Inactive,

                @SerialName("deactivating")
                Deactivating
            }
        }

        @Serializable
        data class Virtualization(
            @SerialName("virt_identifier") val virtIdentifier: String? = null,
            @SerialName("virt_type") val virtType: String? = null,
        )
    }
}
