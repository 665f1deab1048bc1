/*
 * Adapts the generic printer API to a Centauri 2 connection. State reads come from the event
 * handler's latest events. Each supported command becomes a single Centauri2Request, sent through
 * the request handler without using any result. Component ids with the carbon2_ prefix are
 * translated to the printer's own names. Unsupported operations throw IllegalStateException
 * through error. G-code is accepted only as an M220 speed change, which is mapped onto a speed
 * mode.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.PrinterApi
import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Request
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.commands.PrintHeadCommand
import de.norlevo.octoapp.engine.models.printer.PrinterState
import kotlinx.serialization.json.JsonPrimitive

class Centauri2PrinterApi(private val connection: Centauri2Connection) : PrinterApi {

    /**
     * Builds the state from the most recent message. Temperatures come from the last entry of its
     * temps list, or an empty component map when that list is empty.
     */
    override suspend fun getPrinterState() = connection.eventHandler.withLastEventsReceived("Centauri2PrinterApi") { message, _ ->
        PrinterState(message.state, message.temps.lastOrNull()?.components.orEmpty())
    }

    override suspend fun setTemperatureTargets(targets: Map<String, Float>): Unit = connection.requestHandler.sendRequestIgnoringResult(
        Centauri2Request(
            method = Centauri2Request.Command.SetTemperature,
            params = targets.mapKeys {
                // An unknown key throws while the map is being built, so a map mixing valid and
                // invalid keys sends nothing at all. Targets are truncated to whole numbers, so
                // 60.9 becomes 60.
                when (it.key) {
                    "carbon2_bed" -> "heater_bed"
                    "carbon2_nozzle" -> "extruder"
                    else -> error("Unable to set temperature for ${it.key}")
                }
            }.mapValues { JsonPrimitive(it.value.toInt()) }
        )
    )

    override suspend fun setTemperatureOffsets(offsets: Map<String, Float>) = error("Temperature offsets not supported on Centauri 2")

    override suspend fun changeZOffset(changeMm: Float) = error("Z-offset not supported on Centauri 2")

    override suspend fun saveZOffset() = error("Z-offset not supported on Centauri 2")

    override suspend fun resetZOffset() = error("Z-offset not supported on Centauri 2")

    /**
     * The percentage is scaled to the 0..255 range and truncated, then clamped. For example, 50%
     * gives 127.5, which becomes 127, and 150% is clamped to 255. An unknown component throws
     * before any request is sent.
     */
    override suspend fun setFanSpeed(component: String, percent: Float): Unit = connection.requestHandler.sendRequestIgnoringResult(
        Centauri2Request(
            method = Centauri2Request.Command.SetFanSpeed,
            params = mapOf(
                when (component) {
                    "carbon2_box_fan" -> "box_fan"
                    "carbon2_model_fan" -> "fan"
                    "carbon2_aux_fan" -> "aux_fan"
                    else -> error("Unable to set fan speed for $component")
                } to JsonPrimitive((255 * (percent / 100f)).toInt().coerceIn(0, 255))
            )
        )
    )

    override suspend fun extrudeFilament(length: Float, speedMmMin: Float): Unit = error("Extruding is not supported on Centauri 2")

    override suspend fun selectExtruder(component: String): Unit = error("Multi extruder is not supported on Centauri 2")

    override suspend fun executePrintHeadCommand(cmd: PrintHeadCommand): Unit = when (cmd) {
        is PrintHeadCommand.MovePrintHeadCommand -> error("Absolute move not supported on Centauri 2")

        is PrintHeadCommand.HomePrintHeadCommand -> connection.requestHandler.sendRequestIgnoringResult(
            Centauri2Request(
                method = Centauri2Request.Command.HomeAxes,
                params = mapOf("homed_axes" to JsonPrimitive(cmd.axes.joinToString(""))),
            )
        )

        is PrintHeadCommand.JogPrintHeadCommand -> {
            // Only the first non-zero axis, checked in x, y, z order, is sent. A jog with x=0,
            // y=5, z=1 moves only y by 5 and drops the z step.
            val move = listOf(
                "x" to cmd.x,
                "y" to cmd.y,
                "z" to cmd.z,
            ).firstOrNull { it.second != 0f }

            // A jog with all three distances at zero sends no request.
            if (move != null) {
                connection.requestHandler.sendRequestIgnoringResult(
                    Centauri2Request(
                        method = Centauri2Request.Command.MoveAxes,
                        params = mapOf(
                            "axes" to JsonPrimitive(move.first),
                            "distance" to JsonPrimitive(move.second),
                        )
                    )
                )
            } else Unit
        }
    }

    /**
     * A batch is joined with newlines, so only its first command is checked against the M220
     * prefix.
     */
    override suspend fun executeGcodeCommand(cmd: GcodeCommand): Unit {
        val text = when (cmd) {
            is GcodeCommand.Batch -> cmd.commands.joinToString("\n")
            is GcodeCommand.Single -> cmd.command
        }

        if (!text.startsWith("M220 S")) {
            error("Executing G-code is not supported on Centauri 2")
        }

        // Map the requested speed percentage onto one of the printer's speed modes
        val speed = text.substringAfter("M220 S").toInt()
        // The speed is everything after the first "M220 S". Trailing text, or any later line of a
        // batch, makes toInt throw NumberFormatException. Example mappings are S50 to 0, S100 to
        // 1, S120 to 2, and S131 to 3.
        val mode = when {
            speed <= 50 -> 0
            speed <= 100 -> 1
            speed > 130 -> 3
            else -> 2
        }

        // The request carries only the chosen mode, not the exact percentage.
        return connection.requestHandler.sendRequestIgnoringResult(
            Centauri2Request(
                method = Centauri2Request.Command.SetPrintSpeed,
                params = mapOf(
                    "mode" to JsonPrimitive(mode)
                )
            )
        )
    }

}
