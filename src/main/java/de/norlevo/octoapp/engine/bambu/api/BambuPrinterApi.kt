/*
 * Controls a Bambu printer by turning each request into G-code lines, or a speed-level request,
 * sent through the connection's request handler. Reading state and setting temperatures go through
 * the connection's event handler, which supplies the last received status and the printer model.
 * Every command path ends in executeGcodeCommand, which sends without awaiting a result and then
 * sleeps for an update interval. While temperature commands run, the status is altered to show the
 * new targets. Offset and Z-offset operations throw IllegalStateException.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.api.PrinterApi
import de.norlevo.octoapp.engine.bambu.Constants
import de.norlevo.octoapp.engine.bambu.connection.BambuConnection
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuRequest
import de.norlevo.octoapp.engine.bambu.mappers.map
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.commands.PrintHeadCommand
import de.norlevo.octoapp.engine.models.printer.PrinterState
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonPrimitive
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

internal class BambuPrinterApi(private val connection: BambuConnection) : PrinterApi {

    /**
     * The state is built from the last received status, mapped with the printer model as it is at
     * the time of the call.
     */
    override suspend fun getPrinterState(): PrinterState = connection.eventHandler.withLastEventsReceived(
        "BambuPrinterApi"
    ) { _, status ->
        val current = status.map(connection.eventHandler.bambuModel.value)
        val state = current.state
        // Only the first temps entry is reported; if the status has none, the components map is
        // empty.
        val temps = current.temps.firstOrNull()?.components ?: emptyMap()
        PrinterState(
            state = state,
            components = temps
        )
    }

    override suspend fun setTemperatureTargets(targets: Map<String, Float>) {
        // The alter step rewrites targets only in the first temps entry and appends the later
        // entries unchanged. Keys in targets that are missing from its components are skipped
        // here, but they still produce G-code below.
        connection.eventHandler.alterStatusWhile(
            alter = { current ->
                current.copy(
                    temps = current.temps.take(1).map { data ->
                        data.copy(
                            components = data.components.mapValues { c ->
                                if (targets.containsKey(c.key)) {
                                    c.value.copy(
                                        target = targets[c.key]
                                    )
                                } else {
                                    c.value
                                }
                            }
                        )
                    } + current.temps.drop(1)
                )
            }
        ) {
            connection.eventHandler.withLastEventsReceived("BambuPrinterApi") { _, _ ->
                val multiExtruder = connection.eventHandler.bambuModel.value.extruderCount > 1
                executeGcodeCommand(
                    cmd = GcodeCommand.Batch(
                        commands = targets.entries.map { (olderId, temp) ->
                            when {
                                // An unknown key throws while the batch is being built, so no
                                // command from this call is sent.
                                olderId == "bed" -> "M140 S$temp"
                                olderId.startsWith("tool") -> {
                                    val id = olderId.removePrefix("tool")
                                    listOfNotNull(
                                        "M104",
                                        id.takeIf { multiExtruder }?.let { t -> "T$t" },
                                        "S$temp"
                                    ).joinToString(" ")
                                }

                                else -> error("Unknown component $olderId")
                            }
                        }
                    )
                )
            }
            // This waits one more average interval after executeGcodeCommand's own delay, while
            // the altered status is still in effect.
            delay(Constants.BambuAvgUpdateInterval)
        }
    }

    /**
     * All four offset operations throw IllegalStateException through error().
     */
    override suspend fun setTemperatureOffsets(offsets: Map<String, Float>) = error("Not supported on Bambu")

    override suspend fun changeZOffset(changeMm: Float) = error("Not supported on Bambu")

    override suspend fun saveZOffset() = error("Not supported on Bambu")

    override suspend fun resetZOffset() = error("Not supported on Bambu")

    override suspend fun setFanSpeed(component: String, percent: Float) {
        val fan = when (component) {
            "fan" -> "P1"
            "auxFan" -> "P2"
            "chamberFan" -> "P3"
            else -> error("Unknown fan component $component")
        }

        // Round up to the next 10% step, then scale to 0..255
        val speed = (ceil(percent / 10) / 10 * 255).roundToInt()
        // Example: 45% gives ceil(4.5) = 5, then 5 / 10 * 255 = 127.5, which rounds to 128, giving
        // "M106 P1 S128". Any value from 91 to 100 gives 255.
        val cmd = listOfNotNull(
            "M106",
            fan,
            "S$speed"
        ).joinToString(" ")

        executeGcodeCommand(GcodeCommand.Single(cmd))
    }

    override suspend fun extrudeFilament(length: Float, speedMmMin: Float) {
        // M83 makes the E value relative, so length is extruded from the current position. Both
        // lines go out as one gcode_line request.
        executeGcodeCommand(GcodeCommand.Single("M83\nG1 E$length F$speedMmMin"))
    }

    override suspend fun selectExtruder(component: String) {
        // "tool0" becomes "T0". A name without the prefix is passed through as it is.
        val id = component.removePrefix("tool")
        executeGcodeCommand(GcodeCommand.Single("T$id"))
    }

    override suspend fun executePrintHeadCommand(cmd: PrintHeadCommand) {
        val cmdGcode = when (cmd) {
            is PrintHeadCommand.HomePrintHeadCommand -> if (cmd.axes.size == 1 && cmd.axes.contains("z")) {
                // Homing only Z first moves to the centre of the print volume in absolute mode.
                // Any other axis set is joined and uppercased, and an empty set trims to a bare
                // "G28".
                val volume = connection.eventHandler.bambuModel.value.printVolume
                "G90\nG0 X${volume.width / 2} Y${volume.depth / 2} F6000\nG28 Z"
            } else {
                "G28 ${cmd.axes.joinToString("").uppercase(Locale.ROOT)}".trim()
            }

            is PrintHeadCommand.JogPrintHeadCommand -> {
                // Jog uses G91 for relative coordinates and move uses G90 for absolute ones. A
                // null speed leaves a trailing space, and a non-null speed is truncated to an
                // integer feed rate.
                createSaveMoveCommand("G91\nG0 X${cmd.x} Y${cmd.y} Z${cmd.z} ${cmd.speed?.let { "F${it.toInt()}" } ?: ""}")
            }

            is PrintHeadCommand.MovePrintHeadCommand -> {
                createSaveMoveCommand("G90\nG0 X${cmd.x} Y${cmd.y} Z${cmd.z} ${cmd.speed?.let { "F${it.toInt()}" } ?: ""}")
            }
        }

        executeGcodeCommand(GcodeCommand.Single(cmdGcode))
    }

    /**
     * The move is wrapped in a fixed preamble and postamble, with the push_ref_mode and
     * pop_ref_mode lines bracketing it.
     */
    private fun createSaveMoveCommand(command: String) = """
        M211 S
        M211 X1 Y1 Z1
        M1002 push_ref_mode
        $command
        M1002 pop_ref_mode
        M211 R
    """.trimIndent()

    override suspend fun executeGcodeCommand(cmd: GcodeCommand) {
        val gcode = when (cmd) {
            is GcodeCommand.Batch -> cmd.commands.joinToString("\n")
            is GcodeCommand.Single -> cmd.command
        }

        // The text after the first "S" must parse as an integer, or toInt throws
        // NumberFormatException before anything is sent.
        if (gcode.startsWith("M220 S")) {
            // Feed rate percentage is mapped to the printer's speed levels
            val percent = gcode.substringAfter("S").toInt()
            // For example, 50 gives level 1, 100 gives 2, 124 gives 3 and 125 gives 4. The level
            // is sent as a string.
            val level = when {
                percent < 51 -> 1
                percent < 101 -> 2
                percent < 125 -> 3
                else -> 4
            }
            connection.requestHandler.sendRequestIgnoringResult(
                BambuRequest(
                    method = "print.print_speed",
                    params = mapOf("param" to JsonPrimitive(level.toString()))
                )
            )
        } else {

            connection.requestHandler.sendRequestIgnoringResult(
                BambuRequest(
                    method = "print.gcode_line",
                    params = mapOf("param" to JsonPrimitive(gcode))
                )
            )
        }

        // Only G-code with a line whose first space-separated token is exactly "G28" gets the longer
        // wait of two maximum update intervals. Everything else waits one average interval.
        val isAwaitingRef = gcode.lines().any { line -> listOf("G28").contains(line.split(" ").first()) }
        // The Z-only home sequence ends in "G28 Z", so it takes the longer wait. A line with
        // leading whitespace before G28 does not count.
        if (isAwaitingRef) {
            delay(Constants.BambuMaxUpdateInterval * 2)
        } else {
            delay(Constants.BambuAvgUpdateInterval)
        }
    }
}
