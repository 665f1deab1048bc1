package de.norlevo.octoapp.engine.centauri.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Printer status as decoded from JSON. The wrapped status is private, so callers can use this only
 * as a PrinterStatus.
 */
@Serializable
class CentauriStatus(
    private val status: Status,
) : PrinterStatus {

    /**
     * Every field is nullable and defaults to null, so a key the printer leaves out decodes to
     * null instead of failing the whole object. Fields are named in Kotlin style and mapped to the
     * printer's PascalCase keys via SerialName; renaming a property does not change the wire
     * format.
     */
    @Serializable
    class Attributes(
        @SerialName("Name") val name: String? = null,
        @SerialName("MachineName") val machineName: String? = null,
        @SerialName("BrandName") val brandName: String? = null,
        @SerialName("ProtocolVersion") val protocolVersion: String? = null,
        @SerialName("FirmwareVersion") val firmwareVersion: String? = null,
        @SerialName("XYZsize") val xyzSize: String? = null,
        @SerialName("MainboardIP") val mainboardIp: String? = null,
        @SerialName("MainboardMAC") val mainboardMac: String? = null,
        @SerialName("MainboardID") val mainboardId: String? = null,
        @SerialName("SDCPStatus") val sdcpStatus: Int? = null,
        // The serial name keeps the spelling the printer sends
        @SerialName("MaximumCloudSDCPSercicesAllowed") val maximumCloudSdcpServicesAllowed: Int? = null,
        @SerialName("NumberOfCloudSDCPServicesConnected") val numberOfCloudSdcpServicesConnected: Int? = null,
        @SerialName("NumberOfVideoStreamConnected") val numberOfVideoStreamConnected: Int? = null,
        @SerialName("MaximumVideoStreamAllowed") val maximumVideoStreamAllowed: Int? = null,
        @SerialName("NetworkStatus") val networkStatus: String? = null,
        @SerialName("UsbDiskStatus") val usbDiskStatus: Int? = null,
        @SerialName("Capabilities") val capabilities: List<String>? = null,
        @SerialName("SupportFileType") val supportFileType: List<String>? = null,
        @SerialName("DevicesStatus") val devicesStatus: DevicesStatus? = null,
        @SerialName("CameraStatus") val cameraStatus: Int? = null,
        @SerialName("RemainingMemory") val remainingMemory: Long? = null,
        @SerialName("TLPNoCapPos") val tlpNoCapPos: Int? = null,
        @SerialName("TLPStartCapPos") val tlpStartCapPos: Int? = null,
        @SerialName("TLPInterLayers") val tlpInterLayers: Int? = null,
    )
}
