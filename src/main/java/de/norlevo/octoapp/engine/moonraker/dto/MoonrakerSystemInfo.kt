/*
 * Kotlinx-serialization data classes that decode a Moonraker system-info reply, with everything
 * nested under the single "system_info" key of the outer wrapper. Every property is nullable and
 * defaults to null, so a key absent from the JSON decodes to null rather than failing. Callers
 * must null-check at each level of the nesting before reading a value. The classes hold no
 * behaviour or shared state; they only fix the JSON key names, through SerialName or through the
 * Kotlin property name, and the value types each key is read as.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// System information as reported by Moonraker, wrapped in a "system_info" object.
@Serializable
data class MoonrakerSystemInfo(
    @SerialName("system_info") val systemInfo: SystemInfo? = null,
) {
    /**
     * Besides the fixed sections, network and serviceState are maps whose keys are the JSON
     * object's own keys, so any interface or service name present in the reply becomes an entry.
     */
    @Serializable
    data class SystemInfo(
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
    ) {
        /**
         * Only the keys "can0" and "can1" are read, taken from the property names because there is
         * no SerialName; the two nested classes have identical fields but are separate types.
         */
        @Serializable
        data class Canbus(
            val can0: Can0? = null,
            val can1: Can1? = null
        ) {
            @Serializable
            data class Can0(
                @SerialName("bitrate") val bitrate: Int? = null,
                @SerialName("driver") val driver: String? = null,
                @SerialName("tx_queue_len") val txQueueLen: Int? = null
            )

            @Serializable
            data class Can1(
                @SerialName("bitrate") val bitrate: Int? = null,
                @SerialName("driver") val driver: String? = null,
                @SerialName("tx_queue_len") val txQueueLen: Int? = null
            )
        }

        /**
         * totalMemory is a bare Int whose unit is carried separately as the memoryUnits string,
         * and bits is decoded as text rather than a number.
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

        /**
         * Version numbers are kept as strings here and in VersionParts, so any comparison needs
         * its own parsing.
         */
        @Serializable
        data class Distribution(
            val codename: String? = null,
            val id: String? = null,
            val like: String? = null,
            val name: String? = null,
            val version: String? = null,
            @SerialName("version_parts") val versionParts: VersionParts? = null,
        ) {
            @Serializable
            data class VersionParts(
                @SerialName("build_number") val buildNumber: String? = null,
                val major: String? = null,
                val minor: String? = null,
            )
        }

        /**
         * Both IDs are plain strings, one under "klipper" and one under "moonraker".
         */
        @Serializable
        data class InstanceIds(
            val klipper: String? = null,
            val moonraker: String? = null,
        )

        // A network interface with its IP addresses and MAC address
        @Serializable
        data class NetworkInterface(
            @SerialName("ip_addresses")
            val ipAddresses: List<IpAddresse?>? = null,
            @SerialName("mac_address")
            val macAddress: String? = null
        ) {
            /**
             * The enclosing list is typed List<IpAddresse?>, so a JSON null inside ip_addresses
             * decodes as a null element rather than being dropped, and readers of the list must
             * skip such entries.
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

        /**
         * version is read as a list of strings, while version_string holds the same information as
         * one text value.
         */
        @Serializable
        data class Python(
            @SerialName("version") val version: List<String>? = null,
            @SerialName("version_string") val versionString: String? = null
        )

        /**
         * Only totalBytes is numeric, as a Long; capacity and the other identity fields are
         * strings.
         */
        @Serializable
        data class SdInfo(
            @SerialName("capacity")
            val capacity: String? = null,
            @SerialName("manufacturer")
            val manufacturer: String? = null,
            @SerialName("manufacturer_date")
            val manufacturerDate: String? = null,
            @SerialName("manufacturer_id")
            val manufacturerId: String? = null,
            @SerialName("oem_id")
            val oemId: String? = null,
            @SerialName("product_name")
            val productName: String? = null,
            @SerialName("product_revision")
            val productRevision: String? = null,
            @SerialName("serial_number")
            val serialNumber: String? = null,
            @SerialName("total_bytes")
            val totalBytes: Long? = null
        )

        /**
         * subState stays a free-form string, while activeState is limited to the enum below.
         */
        @Serializable
        data class ServiceState(
            @SerialName("active_state") val activeState: ActiveState? = null,
            @SerialName("sub_state") val subState: String? = null
        ) {
            /**
             * Only these three strings map to constants. Any other active_state string is coerced
             * to null by the engine's JSON format.
             */
            @Serializable
            enum class ActiveState {
                /**
                 * SerialName ties each constant to its lowercase JSON text, so the Kotlin constant
                 * names themselves never appear on the wire.
                 */
                @SerialName("active")
                Active,
                @SerialName("inactive")
                Inactive,
                @SerialName("deactivating")
                Deactivating
            }
        }

        /**
         * Both values are plain strings with no enum restricting their contents.
         */
        @Serializable
        data class Virtualization(
            @SerialName("virt_identifier") val virtIdentifier: String? = null,
            @SerialName("virt_type") val virtType: String? = null,
        )
    }
}
