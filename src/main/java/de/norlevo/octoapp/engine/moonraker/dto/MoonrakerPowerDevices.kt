/*
 * Kotlinx-serialization model of Moonraker's power-device list, where every field and list entry
 * is nullable, with defaults for missing keys.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MoonrakerPowerDevices(
    val devices: List<Device?>? = null
) {
    @Serializable
    data class Device(
        val device: String? = null,
        @SerialName("locked_while_printing")
        val lockedWhilePrinting: Boolean? = null,
        val status: Status? = null,
        val type: String? = null,
    )

    @Serializable
    enum class Status {
        /**
         * Only the JSON strings "on" and "off" decode into this enum. Under default Json settings,
         * any other value makes decoding fail.
         */
        @SerialName("on")
        ON,

        @SerialName("off")
        OFF
    }
}
