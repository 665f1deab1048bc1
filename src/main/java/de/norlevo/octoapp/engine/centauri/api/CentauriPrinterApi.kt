/*
 * Translates the generic printer operations into requests sent over a Centauri connection. State
 * reads wait on the connection's event handler and build a PrinterState from the current state and
 * the newest temperature sample. Writes go through the request handler as SetValues, HomePrintHead
 * or MovePrintHead requests. Temperature and fan writes are each followed by a PushStatus request.
 * Operations with no mapping throw IllegalStateException through error() without sending anything.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.PrinterApi
import de.norlevo.octoapp.engine.centauri.connection.CentauriConnection
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriRequest
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.commands.PrintHeadCommand
import de.norlevo.octoapp.engine.models.printer.PrinterState
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Duration.Companion.seconds

internal class CentauriPrinterApi(
    private val connection: CentauriConnection,
) : PrinterApi {
    /**
     * Suspends until withLastEventsReceived supplies the latest events. If no temperature sample
     * exists yet, the components map is empty rather than null.
     */
    override suspend fun getPrinterState() = connection.eventHandler.withLastEventsReceived(
        "CentauriPrinterApi"
    ) { current, _ -> PrinterState(current.state, current.temps.lastOrNull()?.components.orEmpty()) }

    override suspend fun setTemperatureTargets(targets: Map<String, Float>) {
        connection.requestHandler.sendElegooRequest(
            CentauriRequest(
                method = CentauriRequest.Command.SetValues,
                params = targets.mapKeys {
                    // Only these two keys are accepted. Because mapKeys runs before
                    // sendElegooRequest, any other key throws before a request is sent. For
                    // example, {"centauri_bed": 60} becomes {"TempTargetHotbed": 60}.
                    when (it.key) {
                        "centauri_bed" -> "TempTargetHotbed"
                        "centauri_nozzle" -> "TempTargetNozzle"
                        else -> error("Unable to set temperature for ${it.key}")
                    }
                }.mapValues {
                    JsonPrimitive(it.value)
                }
            )
        )
        connection.requestHandler.sendElegooRequest(request = CentauriRequest(method = CentauriRequest.Command.PushStatus))
    }

    /**
     * This method, and the Z-offset, extrude and extruder-selection methods below, throw on every
     * call.
     */
    override suspend fun setTemperatureOffsets(offsets: Map<String, Float>) = error("Temperature offset not supported on Elegoo")

    override suspend fun changeZOffset(changeMm: Float) = error("Z-offset not supported on Elegoo")

    override suspend fun saveZOffset() = error("Z-offset not supported on Elegoo")

    override suspend fun resetZOffset() = error("Z-offset not supported on Elegoo")

    override suspend fun setFanSpeed(component: String, percent: Float) {
        connection.requestHandler.sendElegooRequest(
            CentauriRequest(
                method = CentauriRequest.Command.SetValues,
                params = mapOf(
                    "TargetFanSpeed" to buildJsonObject {
                        // The fan name is nested under TargetFanSpeed. For example,
                        // "centauri_aux_fan" at 50 yields {"TargetFanSpeed": {"AuxiliaryFan":
                        // 50.0}}. An unknown component throws before anything is sent.
                        put(
                            when (component) {
                                "centauri_model_fan" -> "ModelFan"
                                "centauri_aux_fan" -> "AuxiliaryFan"
                                "centauri_box_fan" -> "BoxFan"
                                else -> error("Unable to set fan speed for $component")
                            },
                            percent
                        )
                    }
                )
            )
        )

        connection.requestHandler.sendElegooRequest(request = CentauriRequest(method = CentauriRequest.Command.PushStatus))
    }

    override suspend fun extrudeFilament(length: Float, speedMmMin: Float) = error("Extruding is not supported on Elegoo")

    override suspend fun selectExtruder(component: String) = error("Multi extruder is not supported on Elegoo")

    override suspend fun executePrintHeadCommand(cmd: PrintHeadCommand) {
        // Each branch yields a command and its params, and the destructured pair feeds the single
        // request below. For homing, the axes are joined without a separator, so axes X and Z give
        // "XZ".
        val (method: CentauriRequest.Command, parameters: Map<String, JsonElement>) = when (cmd) {
            is PrintHeadCommand.HomePrintHeadCommand -> CentauriRequest.Command.HomePrintHead to mapOf(
                "Axis" to JsonPrimitive(cmd.axes.joinToString(""))
            )

            is PrintHeadCommand.JogPrintHeadCommand -> {
                // Only the first nonzero axis, checked in X, Y, Z order, is sent. A jog with x=0,
                // y=5, z=-1 sends Axis "Y" and Step 5.0, and the Z step is not sent. If all three
                // are zero, the function returns without sending a request.
                val (axis, step) = listOf(
                    "X" to cmd.x,
                    "Y" to cmd.y,
                    "Z" to cmd.z,
                ).firstOrNull {
                    it.second != 0f
                } ?: return
                CentauriRequest.Command.MovePrintHead to mapOf(
                    "Axis" to JsonPrimitive(axis),
                    "Step" to JsonPrimitive(step),
                )
            }

            is PrintHeadCommand.MovePrintHeadCommand -> error("Absolute move not supported on Elegoo")
        }
        connection.requestHandler.sendElegooRequest(
            CentauriRequest(
                method = method,
                params = parameters
            )
        )

        // Wait 3 seconds per homed axis
        if (cmd is PrintHeadCommand.HomePrintHeadCommand) {
            // Suspends the caller after the request has been sent. For example, homing "XYZ" holds
            // the caller for 9 seconds.
            delay(3.seconds * cmd.axes.size)
        }
    }

    override suspend fun executeGcodeCommand(cmd: GcodeCommand) {
        // A batch is joined with newlines, so only the start of the first command is checked
        // below.
        val cmdString = when (cmd) {
            is GcodeCommand.Batch -> cmd.commands.joinToString("\n")
            is GcodeCommand.Single -> cmd.command
        }

        when {
            // M220 is the only recognised prefix, and any other command throws.
            cmdString.startsWith("M220 S") -> {
                // Everything after the prefix must parse as an Int. "M220 S150" gives 150, but
                // "M220 S150.5", or a batch such as "M220 S150\nG28", throws
                // NumberFormatException.
                val value = cmdString.substringAfter("M220 S").toInt()
                connection.requestHandler.sendElegooRequest(
                    request = CentauriRequest(
                        method = CentauriRequest.Command.SetValues,
                        params = mapOf("PrintSpeedPct" to JsonPrimitive(value))
                    )
                )
            }

            else -> error("Executing Gcode is not supported on Elegoo")
        }
    }

}
