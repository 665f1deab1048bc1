package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class MoonrakerSystemInfo {
    /**
     * Every SdInfo field defaults to null, so a reply missing any key still decodes and callers
     * must handle each value being absent. The SerialName entries map Moonraker's snake_case keys.
     */
    @Serializable
    class SystemInfo {
        // Details of an SD card reported by Moonraker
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
    }
}
