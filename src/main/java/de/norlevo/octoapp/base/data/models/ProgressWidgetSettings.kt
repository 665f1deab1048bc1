/*
 * Switches for what the progress control shows. By default the times, thumbnail, message, layer
 * and Z height are shown, and speed, flow and filament figures are hidden.
 */
package de.norlevo.octoapp.base.data.models

import kotlinx.serialization.Serializable

/**
 * What the progress control shows.
 */
@Serializable
data class ProgressWidgetSettings(
    val showUsedTime: Boolean = true,
    val showLeftTime: Boolean = true,
    val showThumbnail: Boolean = true,
    val showPrinterMessage: Boolean = true,
    val showLayer: Boolean = true,
    val showZHeight: Boolean = true,
    val showSpeed: Boolean = false,
    val showMaxSpeed: Boolean = false,
    val showFlow: Boolean = false,
    val showMaxFlow: Boolean = false,
    val showFilamentUsed: Boolean = false,
    val etaStyle: EtaStyle = EtaStyle.Compact,
    val printNameStyle: PrintNameStyle = PrintNameStyle.Compact,
    val fontSize: FontSize = FontSize.Normal,
) {
    /**
     * Each of these styles offers None besides two levels of detail, with Compact as the default.
     */
    enum class EtaStyle { None, Compact, Full }
    enum class PrintNameStyle { None, Compact, Full }
    enum class FontSize { Small, Normal, Large }
}
