/*
 * Fetches OctoPrint's printer profiles and maps each one into the engine's PrinterProfile. The
 * private map extension does all of the conversion. It maps enums to the engine's enums and lays
 * an optional custom bounding box over the defaults of the plain volume. It copies the axes one by
 * one and builds the extruders from the count and the shared-nozzle flag.
 */
package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.PrinterProfileApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.printer.PrinterProfile
import de.norlevo.octoapp.engine.octoprint.dto.printer.OctoPrinterProfile
import de.norlevo.octoapp.engine.octoprint.dto.printer.OctoPrinterProfileList
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

internal class OctoPrinterProfileApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PrinterProfileApi {
    /**
     * The keys of the returned map are the profile keys of the response; only the values are
     * converted.
     */
    override suspend fun getPrinterProfiles(): Map<String, PrinterProfile> = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "printerprofiles") }.body<OctoPrinterProfileList>()
    }.profiles.mapValues { it.value.map() }

    /**
     * OctoPrint's extruders are "tool0" to "toolN-1", or one "tool0" heater feeding all with a shared nozzle.
     */
    private fun OctoPrinterProfile.map() = PrinterProfile(
        id = id,
        current = current,
        default = default,
        model = model,
        name = name,
        color = color,
        volume = with(volume) {
            // Any origin other than Center falls to LowerLeft, and any form factor other than
            // Circular falls to Rectangular.
            val origin = if (origin == OctoPrinterProfile.Origin.Center) PrinterProfile.Origin.Center else PrinterProfile.Origin.LowerLeft
            val base = PrinterProfile.Volume(
                depth = depth, width = width, height = height, origin = origin,
                formFactor = if (formFactor == OctoPrinterProfile.FormFactor.Circular) PrinterProfile.FormFactor.Circular else PrinterProfile.FormFactor.Rectangular,
            )
            // Each custom bound that is null keeps the value the base volume already has in its
            // boundingBox, so a box giving only xMax changes only xMax. Without a custom box, the
            // base volume is used as is.
            customBox?.let { box ->
                base.copy(
                    boundingBox = PrinterProfile.CustomBox(
                        xMax = box.xMax ?: base.boundingBox.xMax, xMin = box.xMin ?: base.boundingBox.xMin,
                        yMax = box.yMax ?: base.boundingBox.yMax, yMin = box.yMin ?: base.boundingBox.yMin,
                        zMax = box.zMax ?: base.boundingBox.zMax, zMin = box.zMin ?: base.boundingBox.zMin,
                    )
                )
            } ?: base
        },
        axes = PrinterProfile.Axes(
            e = PrinterProfile.Axis(axes.e.inverted, axes.e.speed),
            x = PrinterProfile.Axis(axes.x.inverted, axes.x.speed),
            y = PrinterProfile.Axis(axes.y.inverted, axes.y.speed),
            z = PrinterProfile.Axis(axes.z.inverted, axes.z.speed),
        ),
        extruders = if (extruder.sharedNozzle) {
            // With a shared nozzle there is one extruder named tool0 that lists every tool, so
            // count 3 gives one entry with tool0, tool1 and tool2. Without one, count 3 gives
            // three extruders tool0 to tool2, and count 0 gives none.
            listOf(PrinterProfile.Extruder(extruder.nozzleDiameter, "tool0", (0 until extruder.count).map { "tool$it" }))
        } else {
            (0 until extruder.count).map { PrinterProfile.Extruder(nozzleDiameter = extruder.nozzleDiameter, componentName = "tool$it") }
        },
        heatedChamber = heatedChamber,
        heatedBed = heatedBed,
    )
}
