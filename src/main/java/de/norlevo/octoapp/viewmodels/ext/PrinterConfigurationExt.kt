package de.norlevo.octoapp.viewmodels.ext

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.gcode.GcodeNativeCanvas
import de.norlevo.octoapp.engine.models.printer.PrinterProfile

/**
 * The picture of the printer's bed, after the form of its active profile (rectangular without one).
 */
val PrinterConfigurationV3?.printBed: GcodeNativeCanvas.Image
    get() = if (this?.activeProfile?.volume?.formFactor == PrinterProfile.FormFactor.Circular) {
        GcodeNativeCanvas.Image.PrintBedCircular
    } else {
        GcodeNativeCanvas.Image.PrintBedRectangular
    }
