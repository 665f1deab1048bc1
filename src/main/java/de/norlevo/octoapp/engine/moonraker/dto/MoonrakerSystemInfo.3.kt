package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MoonrakerSystemInfo(
    val result: Response
) {
    @Serializable
    data class Response(
        @SerialName("system_info") val systemInfo: SystemInfo
    )

    @Serializable
    data class SystemInfo(
        val canbus: Canbus
    ) {
        /**
         * Unlike the fields below, can0 and can1 have no defaults, so with default Json settings
         * both keys must be present, though either may be null.
         */
        @Serializable
        data class Canbus(
            val can0: Can0?,
            val can1: Can1?,
        ) {
            /**
             * Every field defaults to null, so an interface reporting only some of them still
             * decodes.
             */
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
    }
}
