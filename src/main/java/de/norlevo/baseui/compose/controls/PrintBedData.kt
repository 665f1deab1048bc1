package de.norlevo.baseui.compose.controls

import de.norlevo.octoapp.base.data.models.GcodePreviewSettings
import de.norlevo.octoapp.base.gcode.GcodeNativeCanvas
import de.norlevo.octoapp.base.models.GcodeRenderContext
import de.norlevo.octoapp.engine.models.printer.PrinterProfile

/**
 * What [PrintBedLayout] shows: the printer's bed, the layer of [renderContext] (none: an empty
 * bed) and the overlay [plugin] draws, marked live while [isTrackingLive].
 */
data class PrintBedData(
    val printerProfile: PrinterProfile?,
    val isTrackingLive: Boolean,
    val renderContext: GcodeRenderContext?,
    val printBed: GcodeNativeCanvas.Image,
    val settings: GcodePreviewSettings,
    val plugin: ((GcodeNativeCanvas) -> Unit)? = null,
)
