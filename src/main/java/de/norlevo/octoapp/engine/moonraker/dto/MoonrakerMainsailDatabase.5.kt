package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable without defaults, so by default both keys must be present in the JSON, even if null.
 */
@Serializable
class MoonrakerMainsailDatabase(
    private val general: General?,
    private val macros: Macros?,
) {
    @Serializable
    data class Macros(
        val mode: String? = null,
    )

    /**
     * Every field defaults to null, so missing keys decode without error.
     */
    @Serializable
    data class General(
        @SerialName("printername")
        val printerName: String? = null,
        val calcPrintProgress: String? = null,

        val calcEstimateTime: List<String>? = null,
        val calcEtaTime: List<String>? = null,
    )
}
