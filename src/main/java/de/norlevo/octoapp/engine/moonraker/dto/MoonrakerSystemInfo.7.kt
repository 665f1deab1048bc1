package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Declares no properties of its own, so it serializes as an empty object.
 */
@Serializable
class MoonrakerSystemInfo {
    @Serializable
    class SystemInfo {
        // A network interface with its IP addresses and MAC address
        @Serializable
        data class NetworkInterface(
            @SerialName("ip_addresses")
            val ipAddresses: List<IpAddresse?>? = null,
            @SerialName("mac_address")
            val macAddress: String? = null
        ) {
            /**
             * Every field defaults to null, so an address entry lacking any key still decodes; the
             * list may also hold null entries.
             */
            @Serializable
            data class IpAddresse(
                @SerialName("address")
                val address: String? = null,
                @SerialName("family")
                val family: String? = null,
                @SerialName("is_link_local")
                val isLinkLocal: Boolean? = null
            )
        }
    }
}
