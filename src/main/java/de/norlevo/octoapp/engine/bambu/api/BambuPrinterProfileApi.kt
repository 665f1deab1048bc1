/*
 * Builds one printer profile from the event handler's last received events and the detected Bambu
 * model. The model supplies the print volume and the number of extruders, and the status supplies
 * the first nozzle diameter. All axes are reported as not inverted.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.api.PrinterProfileApi
import de.norlevo.octoapp.engine.bambu.connection.BambuConnection
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuStatus
import de.norlevo.octoapp.engine.models.printer.PrinterProfile

/**
 * [PrinterProfileApi] for Bambu printers.
 * Bambu does not expose multiple profiles; a single "default" profile is returned. The
 * first extruder's nozzle diameter is taken from [BambuStatus.nozzleDiameter].
 */
internal class BambuPrinterProfileApi(private val connection: BambuConnection) : PrinterProfileApi {

    override suspend fun getPrinterProfiles(): Map<String, PrinterProfile> {
        // The block runs with the latest events, and only the status argument is used. Whatever
        // the block returns becomes the result of this method.
        return connection.eventHandler.withLastEventsReceived(
            tag = "BambuPrinterProfileApi"
        ) { _, status ->
            val model = connection.eventHandler.bambuModel.value
            // The map always has exactly one entry, keyed "default". An extruderCount of 2 yields
            // tool0 and tool1, and a count of 0 yields an empty extruder list.
            mapOf(
                "default" to PrinterProfile(
                    id = "default",
                    default = true,
                    current = true,
                    model = "default",
                    volume = model.printVolume,
                    axes = PrinterProfile.Axes(
                        x = PrinterProfile.Axis(inverted = false, null),
                        y = PrinterProfile.Axis(inverted = false, null),
                        z = PrinterProfile.Axis(inverted = false, null),
                        e = PrinterProfile.Axis(inverted = false, null),
                    ),
                    extruders = (0 until model.extruderCount).map { index ->
                        PrinterProfile.Extruder(
                            nozzleDiameter = if (index == 0) {
                                // The diameter arrives as a string, so "0.6" becomes 0.6f. A null
                                // or unparsable value such as "abc" falls back to 0.4f.
                                status.nozzleDiameter?.toFloatOrNull() ?: 0.4f
                            } else {
                                // Extruders after the first always get 0.4f, whatever the status
                                // says.
                                0.4f
                            },
                            componentName = "tool$index",
                        )
                    },
                )
            )
        }
    }
}
