/*
 * Holds a print_stats status snapshot decoded with kotlinx.serialization, with every field
 * optional and defaulting to null so partial updates decode. backFillWithPrevious merges such a
 * partial update onto the last known snapshot.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerPrintStats(
    @SerialName("filament_used") val filamentUsed: Float? = null,
    @SerialName("filename") val filename: String? = null,
    @SerialName("info") val info: Info? = null,
    @SerialName("message") val message: String? = null,
    @SerialName("print_duration") val printDuration: Float? = null,
    @SerialName("state") val state: State? = null,
    @SerialName("total_duration") val totalDuration: Float? = null,
) : MoonrakerStatusItem {

    /**
     * Non-null values in this update win and null fields take the previous value, but only when
     * previous is also a MoonrakerPrintStats; otherwise the cast yields null and nothing is
     * filled. Layer counts merge one by one, so info {current_layer=5} over previous {3,120} gives
     * {5,120}, while a missing info keeps the previous Info whole.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = copy(
        filamentUsed = filamentUsed ?: (previous as? MoonrakerPrintStats)?.filamentUsed,
        filename = filename ?: (previous as? MoonrakerPrintStats)?.filename,
        info = info?.copy(
            currentLayer = info.currentLayer ?: (previous as? MoonrakerPrintStats)?.info?.currentLayer,
            totalLayer = info.totalLayer ?: (previous as? MoonrakerPrintStats)?.info?.totalLayer
        ) ?: (previous as? MoonrakerPrintStats)?.info,
        message = message ?: (previous as? MoonrakerPrintStats)?.message,
        printDuration = printDuration ?: (previous as? MoonrakerPrintStats)?.printDuration,
        state = state ?: (previous as? MoonrakerPrintStats)?.state,
        totalDuration = totalDuration ?: (previous as? MoonrakerPrintStats)?.totalDuration,
    )


    /**
     * Layer progress, where either count may be absent.
     */
    @Serializable
    data class Info(
        @SerialName("current_layer") val currentLayer: Int? = null,
        @SerialName("total_layer") val totalLayer: Int? = null
    )

    @Serializable
    enum class State {

        @SerialName("standby")
        Standby,

        @SerialName("printing")
        Printing,

        @SerialName("paused")
        Paused,

        @SerialName("error")
        Error,

        @SerialName("complete")
        Complete,

        @SerialName("cancelled")
        Cancelled;
    }
}
