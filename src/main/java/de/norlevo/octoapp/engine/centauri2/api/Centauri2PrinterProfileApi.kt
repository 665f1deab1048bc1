/*
 * Builds a single printer profile for a Centauri 2 connection from the last status held by the
 * connection's event handler. The serial number, or the MAC if there is none, becomes the profile
 * id, and the xyz size string becomes the build volume. The status is read twice, once for the id
 * and once for the size. Axes, nozzle and bounding box are then filled with fixed values, and the
 * profile is returned under the key "default".
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.PrinterProfileApi
import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection
import de.norlevo.octoapp.engine.models.printer.PrinterProfile

class Centauri2PrinterProfileApi(
    private val connection: Centauri2Connection,
) : PrinterProfileApi {

    /**
     * If both serial number and MAC are null, the id becomes "default". The map key is "default"
     * in every case, whatever the id is.
     */
    override suspend fun getPrinterProfiles(): Map<String, PrinterProfile> {
        // Serial number (or MAC as fallback) is used as profile id
        val sn = connection.eventHandler.withLastEventsReceived("Centauri2PrinterProfileApi") { _, status ->
            status.attributes.sn ?: status.attributes.mac ?: "default"
        }

        // Parse print volume from xyz_size
        val (width, height, zHeight) = connection.eventHandler.withLastEventsReceived("Centauri2PrinterProfileApi") { _, status ->
            val xyzSize = status.attributes.xyzSize
            // A missing or unparsable size string falls back to a 256 × 256 × 256 volume.
            parseXyzSize(xyzSize) ?: Triple(256f, 256f, 256f)
        }

        // Centauri 2 has rectangular print volume
        // XYZ coordinates:
        // - X axis = print-width (horizontal, left-right)
        // - Y axis = print-height (horizontal, front-back, depth)
        // - Z axis = vertical (height/z-height)
        val profile = PrinterProfile(
            sn,
            true,
            true,
            color = "default",
            volume = PrinterProfile.Volume(
                // X = width
                width = width,
                // Y = print-height
                depth = height,
                // Z = vertical height
                height = zHeight,
                origin = PrinterProfile.Origin.LowerLeft,
                // Rectangular for Centauri 2
                formFactor = PrinterProfile.FormFactor.Rectangular,
                boundingBox = PrinterProfile.CustomBox(
                    xMin = 0f,
                    xMax = width,
                    yMin = 0f,
                    yMax = height,
                    zMin = 0f,
                    zMax = zHeight,
                )
            ),
            axes = PrinterProfile.Axes(
                x = PrinterProfile.Axis(
                    speed = null,
                    inverted = false
                ),
                y = PrinterProfile.Axis(
                    speed = null,
                    inverted = false
                ),
                z = PrinterProfile.Axis(
                    speed = null,
                    inverted = false
                ),
                e = PrinterProfile.Axis(
                    speed = null,
                    inverted = true
                ),
            ),
            extruders = listOf(
                PrinterProfile.Extruder(0.4f, "carbon2_nozzle", emptyList())
            ),
        )

        // The key stays "default" even when the profile id is a serial number or MAC.
        return mapOf("default" to profile)
    }

    /**
     * Lowercases the string, splits it on "x" and requires exactly three parts, each parsed as a
     * Float. For example, "256X256X256" gives (256, 256, 256). "256x256" fails the size check, and
     * "256xabcx256" throws inside runCatching. Both of those give null.
     */
    private fun parseXyzSize(xyzSize: String?): Triple<Float, Float, Float>? {
        return xyzSize?.lowercase()?.split("x")?.takeIf { it.size == 3 }?.runCatching {
            Triple(
                get(0).toFloat(),
                get(1).toFloat(),
                get(2).toFloat()
            )
        }?.getOrNull()
    }
}
