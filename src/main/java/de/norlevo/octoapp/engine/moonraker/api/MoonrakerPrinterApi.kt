/*
 * Implements printer control over Moonraker's JSON-RPC. It turns each operation into either a
 * printer.objects.query call or a gcode script. Nearly every write goes through
 * executeGcodeInternal, which sends M112 and FIRMWARE_RESTART to their own RPC methods and
 * everything else to printer.gcode.script. Move and gcode commands turn a 400 response into domain
 * exceptions. Output-pin fan control reads the config cached in the event handler's status, and
 * uses a scale of 1 when that status or entry is absent.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.PrinterApi
import de.norlevo.octoapp.engine.exceptions.GcodeExecutionFailedException
import de.norlevo.octoapp.engine.exceptions.MoveOutOfRangeException
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.commands.PrintHeadCommand
import de.norlevo.octoapp.engine.models.printer.PrinterState
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerEventHandler
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.connection.fetchResult
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerConfigFile
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrintStats
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrinterObjectsQuery
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerWebhooks
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerPrinterGcodeScriptParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerPrinterObjectsQueryParams
import de.norlevo.octoapp.engine.moonraker.mappers.MoonrakerPrinterStateMapperInput
import de.norlevo.octoapp.engine.moonraker.mappers.map
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException

import io.github.aakira.napier.Napier

import kotlin.math.roundToInt

import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MoonrakerPrinterApi(
    private val requestHandler: MoonrakerRequestHandler,
    private val eventHandler: MoonrakerEventHandler
) : PrinterApi {

    private val tag = "MoonrakerPrinterApi"

    /**
     * Asks only for the print_stats and webhooks objects, each mapped to null in the query.
     */
    override suspend fun getPrinterState(): PrinterState {
        val result = requestHandler.fetchResult(
            method = "printer.objects.query",
            params = MoonrakerPrinterObjectsQueryParams(
                objects = mapOf(
                    "print_stats" to null,
                    "webhooks" to null,
                ),
            ),
            type = MoonrakerPrinterObjectsQuery::class,
        )

        // A missing status map, a missing entry or an entry of another type becomes a null mapper
        // input, so the mapper decides the state from whatever is present.
        return result.status.let {
            PrinterState(
                state = MoonrakerPrinterStateMapperInput(
                    stats = it?.get("print_stats") as? MoonrakerPrintStats,
                    webhooks = it?.get("webhooks") as? MoonrakerWebhooks
                ).map(),
            )
        }
    }

    /**
     * Uses the last word of each key as the heater, so "heater_generic bed" becomes "bed" and
     * "extruder" stays "extruder". One command is sent per entry, in map order, and an exception
     * stops the remaining entries.
     */
    override suspend fun setTemperatureTargets(targets: Map<String, Float>) {
        targets.forEach {
            setHeaterTemperature(
                heater = it.key.split(" ").last(),
                target = it.value
            )
        }
    }

    override suspend fun setTemperatureOffsets(offsets: Map<String, Float>) {
        // Not supported
    }

    /**
     * The save/restore pair keeps the G91 relative mode from leaking into later commands. With
     * length 5 and speed 300 the move line reads roughly "G1 E5.0 F300.0".
     */
    override suspend fun extrudeFilament(length: Float, speedMmMin: Float) {
        executeGcodeInternal(
            """
                SAVE_GCODE_STATE NAME=octoapp
                G91
                G1 E$length F$speedMmMin
                RESTORE_GCODE_STATE NAME=octoapp
            """.trimIndent(),
            awaitResponse = true
        )
    }

    override suspend fun changeZOffset(changeMm: Float) {
        // Z_ADJUST shifts the current offset by the given amount. resetZOffset below sets it back
        // to an absolute zero instead.
        executeGcodeInternal("SET_GCODE_OFFSET Z_ADJUST=$changeMm", awaitResponse = true)
    }

    override suspend fun saveZOffset() {
        executeGcodeInternal("Z_OFFSET_APPLY_PROBE", awaitResponse = true)
    }

    override suspend fun resetZOffset() {
        executeGcodeInternal("SET_GCODE_OFFSET Z=0", awaitResponse = true)
    }

    override suspend fun selectExtruder(component: String) {
        val fullName = component.split(" ").last()
        // Stripping the "extruder" prefix gives the tool number: "extruder1" becomes "1", so T1.
        // The bare "extruder" leaves a blank string, which falls back to "0", so T0.
        val shortName = component.split(" ").last().removePrefix("extruder").takeIf { it.isNotBlank() } ?: "0"
        executeGcodeInternal(
            "ACTIVATE_EXTRUDER EXTRUDER=$fullName\nT$shortName",
            awaitResponse = true
        )
    }

    override suspend fun executePrintHeadCommand(cmd: PrintHeadCommand) {
        when (cmd) {
            is PrintHeadCommand.HomePrintHeadCommand -> {
                // With fewer or more than three axes, the axes are appended to G28; for example
                // ["x","y"] becomes "G28 x y", which is uppercased to "G28 X Y". An empty list
                // also yields plain "G28", as does exactly three axes.
                val axis = cmd.axes.takeIf { it.size != 3 }?.let { listOf("G28") + it }?.joinToString(" ") ?: "G28"
                executeGcodeInternal(axis.uppercase(), awaitResponse = true)
            }

            is PrintHeadCommand.JogPrintHeadCommand -> {
                // Relative (G91) jog wrapped in a saved gcode state, so the previous positioning
                // mode comes back afterwards. The feed rate defaults to 5000 when no speed is
                // given.
                try {
                    executeGcodeInternal(
                        """
                        SAVE_GCODE_STATE NAME=octoapp_extrude
                        G91
                        G1 X${cmd.x} Y${cmd.y} Z${cmd.z} F${cmd.speed ?: 5000}
                        RESTORE_GCODE_STATE NAME=octoapp_extrude
                    """.trimIndent(), awaitResponse = true
                    )
                } catch (e: PrinterApiException) {
                    if (e.responseCode == 400) {
                        // Move too far -> out of range
                        throw MoveOutOfRangeException()
                    } else {
                        // Any other status code propagates unchanged.
                        throw e
                    }
                }
            }

            is PrintHeadCommand.MovePrintHeadCommand -> {
                // Same wrapping as the jog, but G90 makes the coordinates absolute targets.
                try {
                    executeGcodeInternal(
                        """
                        SAVE_GCODE_STATE NAME=octoapp_extrude
                        G90
                        G1 X${cmd.x} Y${cmd.y} Z${cmd.z} F${cmd.speed ?: 5000}
                        RESTORE_GCODE_STATE NAME=octoapp_extrude
                    """.trimIndent(), awaitResponse = true
                    )
                } catch (e: PrinterApiException) {
                    if (e.responseCode == 400) {
                        // Move too far -> out of range
                        throw MoveOutOfRangeException()
                    } else {
                        throw e
                    }
                }
            }
        }
    }

    override suspend fun executeGcodeCommand(cmd: GcodeCommand) {
        try {
            // A batch is joined with newlines into one script, so the whole batch travels in a
            // single request.
            executeGcodeInternal(
                gcode = when (cmd) {
                    is GcodeCommand.Batch -> cmd.commands.joinToString("\n")
                    is GcodeCommand.Single -> cmd.command
                }, awaitResponse = true
            )
        } catch (e: PrinterApiException) {
            if (e.responseCode == 400) {
                // Prefers the handler's user-facing message and falls back to the raw response
                // body.
                throw GcodeExecutionFailedException(e.userFacingMessage ?: e.body)
            } else {
                throw e
            }
        }
    }

    override suspend fun setFanSpeed(component: String, percent: Float) {
        val componentName = component.split(" ").first()
        val gcode = when {
            // Only the exact name "fan" takes this branch. The percentage is clamped and scaled to
            // 0–255, so 50% gives 127.5, which rounds to S128.
            component == "fan" -> "M106 S${(percent.coerceIn(0f, 100f) * 2.55f).roundToInt()}"
            componentName == "output_pin" -> {
                // The scale is read from the config section whose key is the full component name.
                // For example, 50% with scale 10 sends VALUE=5.0.
                val scale = eventHandler.status.value
                    ?.items?.get("configfile")
                    ?.let { it as? MoonrakerConfigFile }
                    ?.config?.get(component)
                    ?.jsonObject
                    ?.get("scale")?.jsonPrimitive?.floatOrNull ?: 1f
                "SET_PIN PIN=${
                    component.split(" ").drop(1).firstOrNull()
                } VALUE=${(percent / 100f) * scale}"
            }

            else -> {
                "SET_FAN_SPEED FAN=${
                    component.split(" ").drop(1).firstOrNull()
                } SPEED=${(percent / 100f)}"
            }
        }
        // Sent without awaiting the result, so errors the printer reports are not raised here.
        executeGcodeInternal(gcode, awaitResponse = false)
    }

    /**
     * The heater is the short name produced by setTemperatureTargets.
     */
    private suspend fun setHeaterTemperature(heater: String, target: Float) = executeGcodeInternal(
        "SET_HEATER_TEMPERATURE HEATER=$heater TARGET=$target",
        awaitResponse = true
    )


    private suspend fun executeGcodeInternal(gcode: String, awaitResponse: Boolean) {
        // Newlines are escaped so that a multi-line script logs as a single line.
        Napier.i("Executing Gcode: ${gcode.replace("\n", "\\n")}", tag = tag)

        // The whole script is compared after uppercasing, so "m112" matches. A script that
        // contains M112 together with other lines goes through the normal gcode path.
        when {
            // M112 is sent as an emergency stop request
            gcode.uppercase() == "M112" -> requestHandler.sendRequest(
                MoonrakerRpcRequest(
                    method = "printer.emergency_stop",
                    params = null,
                ), longTimeout = false
            )

            // Firmware restart uses Moonraker's dedicated endpoint rather than a gcode script.
            gcode.uppercase() == "FIRMWARE_RESTART" -> requestHandler.sendRequest(
                MoonrakerRpcRequest(
                    method = "printer.firmware_restart",
                    params = null,
                ), longTimeout = false
            )

            // Execute GCode normal way
            awaitResponse -> requestHandler.sendRequest(
                MoonrakerRpcRequest(
                    method = "printer.gcode.script",
                    params = MoonrakerPrinterGcodeScriptParams(
                        script = gcode
                    ),
                ), longTimeout = false
            )

            else -> requestHandler.sendRequestIgnoringResult(
                MoonrakerRpcRequest(
                    method = "printer.gcode.script",
                    params = MoonrakerPrinterGcodeScriptParams(
                        script = gcode
                    ),
                )
            )
        }
    }
}
