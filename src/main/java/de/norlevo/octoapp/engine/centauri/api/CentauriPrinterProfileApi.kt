/*
 * Reports one fixed printer profile for a Centauri connection. The only live value is the
 * mainboard id, which comes from the most recent status held by the connection's event handler.
 * Everything else is constant: a 256-unit cube build volume with its origin at the lower left, X,
 * Y and Z not inverted, E inverted, and a single 0.4 nozzle.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.PrinterProfileApi
import de.norlevo.octoapp.engine.centauri.connection.CentauriConnection
import de.norlevo.octoapp.engine.models.printer.PrinterProfile

internal class CentauriPrinterProfileApi(private val connection: CentauriConnection) : PrinterProfileApi {
    override suspend fun getPrinterProfiles(): Map<String, PrinterProfile> {
        // The whole lookup is null-coalesced. If the block yields no mainboard id, error() throws
        // IllegalStateException and no profiles are returned at all.
        val mainboardId = connection.eventHandler.withLastEventsReceived("CentauriPrinterProfileApi") { _, status ->
            status.attributes.mainboardId
        } ?: error("Unable to get mainboard id")

        // The map key and profile name are "default", while the id is the mainboard id. The
        // extruder id "centauri_nozzle" matches the nozzle component id used by the temperature
        // presets in CentauriSettingsApi.
        return mapOf(
            "default" to PrinterProfile(
                id = mainboardId,
                current = true,
                default = true,
                name = "default",
                volume = PrinterProfile.Volume(
                    width = 256f,
                    height = 256f,
                    depth = 256f,
                    origin = PrinterProfile.Origin.LowerLeft,
                    formFactor = PrinterProfile.FormFactor.Rectangular,
                    boundingBox = PrinterProfile.CustomBox(
                        xMin = 0f,
                        xMax = 256f,
                        yMin = 0f,
                        yMax = 256f,
                        zMin = 0f,
                        zMax = 256f,
                    )
                ),
                axes = PrinterProfile.Axes(
                    x = PrinterProfile.Axis(inverted = false, null),
                    y = PrinterProfile.Axis(inverted = false, null),
                    z = PrinterProfile.Axis(inverted = false, null),
                    e = PrinterProfile.Axis(inverted = true, null),
                ),
                extruders = listOf(
                    PrinterProfile.Extruder(
                        0.4f,
                        "centauri_nozzle",
                        emptyList()
                    )
                ),
            )
        )
    }
}
