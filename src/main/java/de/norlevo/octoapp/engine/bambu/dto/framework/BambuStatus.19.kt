package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a status payload without an xcam object still decodes; xcam is
 * private and unreadable outside this class.
 */
@Serializable
data class BambuStatus(
    private val xcam: Xcam? = null,
) : PrinterStatus {

    /**
     * Absent keys decode to null rather than failing, so null here is distinct from a reported
     * false.
     */
    @Serializable
    data class Xcam(
        @SerialName("allow_skip_parts")
        val allowSkipParts: Boolean? = null,
        @SerialName("buildplate_marker_detector")
        val buildplateMarkerDetector: Boolean? = null,
        @SerialName("first_layer_inspector")
        val firstLayerInspector: Boolean? = null,
        @SerialName("halt_print_sensitivity")
        val haltPrintSensitivity: String? = null,
        @SerialName("print_halt")
        val printHalt: Boolean? = null,
        @SerialName("printing_monitor")
        val printingMonitor: Boolean? = null,
        @SerialName("spaghetti_detector")
        val spaghettiDetector: Boolean? = null,
    )
}
