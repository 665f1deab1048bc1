package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This class declares no properties of its own, so Attributes is only a nested type and is not
 * part of its serialized form.
 */
@Serializable
class Centauri2Status : PrinterStatus {

    // Device attributes reported by the printer; every field is optional
    @Serializable
    class Attributes(
        @SerialName("hostname")
        val hostname: String? = null,
        @SerialName("machine_model")
        val machineModel: String? = null,
        @SerialName("sn")
        val sn: String? = null,
        @SerialName("ip")
        val ip: String? = null,
        @SerialName("mac")
        val mac: String? = null,
        @SerialName("software_version")
        val softwareVersion: SoftwareVersion? = null,
        @SerialName("xyz_size")
        val xyzSize: String? = null,
        @SerialName("remaining_memory")
        val remainingMemory: Long? = null,
        @SerialName("camera_connected")
        val cameraConnected: Boolean? = null,
    ) {
        /**
         * Unlike Attributes, this is a data class, so two versions compare equal by value; any
         * version key missing from the payload decodes as null.
         */
        @Serializable
        data class SoftwareVersion(
            @SerialName("mcu_version")
            val mcuVersion: String? = null,
            @SerialName("ota_version")
            val otaVersion: String? = null,
            @SerialName("soc_version")
            val socVersion: String? = null,
        )
    }
}
