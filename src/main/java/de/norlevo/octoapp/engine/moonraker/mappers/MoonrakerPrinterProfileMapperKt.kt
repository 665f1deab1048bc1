/*
 * Builds a printer profile from Klipper toolhead limits, heater names and config, filling gaps
 * with fixed defaults. Axis limits give the volume and bounding box, heater names set the bed and
 * chamber flags, and each extruder key yields one extruder whose nozzle diameter is parsed from
 * the config.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.printer.PrinterProfile
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerConfigFile
import io.github.aakira.napier.Napier
import kotlinx.serialization.json.decodeFromJsonElement

fun MoonrakerPrinterProfileMapperInput.map(): PrinterProfile {
    // Indices 0, 1 and 2 are X, Y and Z. A missing toolhead or short list falls back per axis to 0
    // through 200.
    val maxX = toolhead?.axisMaximum?.getOrNull(0) ?: 200f
    val maxY = toolhead?.axisMaximum?.getOrNull(1) ?: 200f
    val maxZ = toolhead?.axisMaximum?.getOrNull(2) ?: 200f
    val minX = toolhead?.axisMinimum?.getOrNull(0) ?: 0f
    val minY = toolhead?.axisMinimum?.getOrNull(1) ?: 0f
    val minZ = toolhead?.axisMinimum?.getOrNull(2) ?: 0f
    // Sizes are max minus min. Origin is Center when minX + maxX is under 5: -110 and 110 sum to
    // 0, while 0 and 235 sum to 235, which gives LowerLeft.
    return PrinterProfile(
        name = "Klipper",
        model = "Default",
        id = "default",
        heatedBed = heaters?.availableHeaters?.contains("heater_bed") ?: false,
        heatedChamber = heaters?.availableHeaters?.contains("heater_chamber") ?: false,
        volume = PrinterProfile.Volume(
            height = maxZ - minZ,
            width = maxX - minX,
            depth = maxY - minY,
            origin = if (minX + maxX < 5f) PrinterProfile.Origin.Center else PrinterProfile.Origin.LowerLeft,
            formFactor = PrinterProfile.FormFactor.Rectangular,
            boundingBox = PrinterProfile.CustomBox(
                xMin = minX,
                xMax = maxX,
                yMin = minY,
                yMax = maxY,
                zMin = minZ,
                zMax = maxZ,
            )
        ),
        axes = PrinterProfile.Axes(
            e = PrinterProfile.Axis(
                inverted = false,
                speed = null,
            ),
            x = PrinterProfile.Axis(
                inverted = false,
                speed = null,
            ),
            y = PrinterProfile.Axis(
                inverted = false,
                speed = null,
            ),
            z = PrinterProfile.Axis(
                inverted = false,
                speed = null,
            )
        ),
        extruders = extruders.keys.map { id ->
            PrinterProfile.Extruder(
                componentName = id,
                nozzleDiameter = try {
                    // Every extruder reads the same config section, named by toolhead.extruder or
                    // "extruder" when that is null, so all get the same diameter.
                    config?.config?.get(toolhead?.extruder ?: "extruder")?.let {
                        MoonrakerConfigFile.configJson.decodeFromJsonElement<MoonrakerConfigFile.Extruder>(it)
                    }?.nozzleDiameter
                } catch (e: Exception) {
                    // A decoding failure is logged and treated like a missing value, so the
                    // diameter falls back to 0.4.
                    Napier.e(tag = "MoonrakerPrinterProfileMapperInput", message = "Failed to get nozzle diameter", throwable = e)
                    null
                } ?: 0.4f,
                extruderComponents = listOf(id),
            )
        }
    )
}
