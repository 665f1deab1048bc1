package de.norlevo.octoapp.engine.centauri.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.Serializable

/**
 * Has no properties of its own, so it encodes as an empty object; Attributes is only a nested
 * type, not a field.
 */
@Serializable
class CentauriStatus : PrinterStatus {

    /**
     * Every field is nullable but has no default, so decoding expects each key to be present,
     * possibly as null, unless the Json config treats missing nullable keys as null.
     */
    @Serializable
    data class Attributes(
        val name: String?,
        val machineName: String?,
        val brandName: String?,
        val protocolVersion: String?,
        val firmwareVersion: String?,
        val xyzSize: String?,
        val mainboardIp: String?,
        val mainboardMac: String?,
        val mainboardId: String?,
        val sdcpStatus: Int?,
        val maximumCloudSdcpServicesAllowed: Int?,
        val numberOfCloudSdcpServicesConnected: Int?,
        val numberOfVideoStreamConnected: Int?,
        val maximumVideoStreamAllowed: Int?,
        val networkStatus: String?,
        val usbDiskStatus: Int?,
        val capabilities: List<String>?,
        val supportFileType: List<String>?,
        val devicesStatus: DevicesStatus?,
        val cameraStatus: Int?,
        val remainingMemory: Long?,
        val tlpNoCapPos: Int?,
        val tlpStartCapPos: Int?,
        val tlpInterLayers: Int?
    )

}
