/*
 * Describes, as kotlinx.serialization data classes, a JSON-RPC message whose params list holds
 * objects with CPU temperature, process stats, per-key network counters, CPU usage, memory figures
 * and a connection count. Every property is nullable with a null default, so a key absent from the
 * JSON decodes to null instead of failing.
 */
package de.norlevo.octoapp.engine.moonraker.dto.incoming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerProcStateUpdate(
    val jsonrpc: String? = null,
    val method: String? = null,
    val params: List<Param?>? = null
) : MoonrakerIncomingMessage {

    /**
     * Snake_case JSON keys map to camelCase properties through SerialName.
     */
    @Serializable
    data class Param(
        @SerialName("cpu_temp")
        val cpuTemp: Float? = null,
        @SerialName("moonraker_stats")
        val moonrakerStats: MoonrakerStats? = null,
        val network: Map<String, NetworkInterface>? = null,
        @SerialName("system_cpu_usage")
        val systemCpuUsage: Map<String, Float>? = null,
        @SerialName("system_memory")
        val systemMemory: SystemMemory? = null,
        @SerialName("websocket_connections")
        val websocketConnections: Int? = null
    ) {
        /**
         * The memory figure has no fixed unit here; memUnits comes beside it as a string.
         */
        @Serializable
        data class MoonrakerStats(
            @SerialName("cpu_usage")
            val cpuUsage: Float? = null,
            @SerialName("mem_units")
            val memUnits: String? = null,
            val memory: Float? = null,
            val time: Float? = null
        )

        /**
         * Byte and packet counters are Long, so totals above the Int range still decode.
         */
        @Serializable
        data class NetworkInterface(
            val bandwidth: Float? = null,
            @SerialName("rx_bytes")
            val rxBytes: Long? = null,
            @SerialName("rx_drop")
            val rxDrop: Long? = null,
            @SerialName("rx_errs")
            val rxErrs: Long? = null,
            @SerialName("rx_packets")
            val rxPackets: Long? = null,
            @SerialName("tx_bytes")
            val txBytes: Long? = null,
            @SerialName("tx_drop")
            val txDrop: Long? = null,
            @SerialName("tx_errs")
            val txErrs: Long? = null,
            @SerialName("tx_packets")
            val txPackets: Long? = null
        )

        /**
         * Three raw Long figures; no unit and no relation between them is enforced.
         */
        @Serializable
        data class SystemMemory(
            val available: Long? = null,
            val total: Long? = null,
            val used: Long? = null
        )
    }
}
