/*
 * Sends printer control commands and reads printer state over OctoPrint's REST API. Reads decode
 * OctoPrinterState and map it. Every write goes through the private post helper, which sends a
 * JSON body under the api/printer path through baseUrlRotator.request and drops the response. Z
 * offset, fan and free moves have no endpoint of their own here. They become G-code lines for
 * executeGcodeCommand, so they also end in post, on the command path. Where a method sends several
 * requests, they go one after another, and one that throws stops the rest.
 */
package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.PrinterApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.commands.PrintHeadCommand
import de.norlevo.octoapp.engine.models.printer.PrinterState
import de.norlevo.octoapp.engine.octoprint.dto.commands.OctoBedCommand
import de.norlevo.octoapp.engine.octoprint.dto.commands.OctoChamberCommand
import de.norlevo.octoapp.engine.octoprint.dto.commands.OctoPrintHeadCommand
import de.norlevo.octoapp.engine.octoprint.dto.commands.OctoToolCommand
import de.norlevo.octoapp.engine.octoprint.dto.printer.OctoPrinterState
import de.norlevo.octoapp.engine.octoprint.mappers.map
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable

/**
 * Components are OctoPrint's: "tool0", "tool1", ..., "bed" and "chamber".
 */
internal class OctoPrinterApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PrinterApi {

    override suspend fun getPrinterState(): PrinterState = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "printer") }.body<OctoPrinterState>()
    }.map()

    /**
     * All tool keys travel in one tool request, and bed and chamber each get their own. For
     * example, {tool0=210, tool1=200, bed=60} gives one tool POST carrying both tools and one bed
     * POST, with no chamber POST. Any other key that does not start with tool is ignored.
     */
    override suspend fun setTemperatureTargets(targets: Map<String, Float>) {
        targets.filterKeys { it.startsWith("tool") }.takeIf { it.isNotEmpty() }?.let { post("tool", OctoToolCommand.SetTargetTemperature(it)) }
        targets["bed"]?.let { post("bed", OctoBedCommand.SetTargetTemperature(it)) }
        targets["chamber"]?.let { post("chamber", OctoChamberCommand.SetTargetTemperature(it)) }
    }

    /**
     * The split is the same as in setTemperatureTargets: one request for all tools, then bed, then
     * chamber, each only when present.
     */
    override suspend fun setTemperatureOffsets(offsets: Map<String, Float>) {
        offsets.filterKeys { it.startsWith("tool") }.takeIf { it.isNotEmpty() }?.let { post("tool", OctoToolCommand.SetTemperatureOffset(it)) }
        offsets["bed"]?.let { post("bed", OctoBedCommand.SetTemperatureOffset(it)) }
        offsets["chamber"]?.let { post("chamber", OctoChamberCommand.SetTemperatureOffset(it)) }
    }

    /**
     * The length is rounded to whole millimetres for the tool command, so 4.6 becomes 5 and -4.6
     * becomes -5. The speed is passed through unrounded.
     */
    override suspend fun extrudeFilament(length: Float, speedMmMin: Float) =
        post("tool", OctoToolCommand.ExtrudeFilament(amount = length.roundToInt(), speed = speedMmMin))

    /**
     * The change goes out as one M290 G-code line built from changeMm and sent via
     * executeGcodeCommand.
     */
    override suspend fun changeZOffset(changeMm: Float) = executeGcodeCommand(GcodeCommand.Single("M290 Z$changeMm"))

    override suspend fun saveZOffset() = executeGcodeCommand(GcodeCommand.Single("M500"))

    override suspend fun resetZOffset() = executeGcodeCommand(GcodeCommand.Single("M290 Z0"))

    override suspend fun selectExtruder(component: String) = post("tool", OctoToolCommand.SelectTool(component))

    /**
     * Home and jog use OctoPrint's printhead command, with the jog speed rounded to an integer. A
     * move is sent as G-code instead: G90 for absolute positioning, then G0 to the target. "
     * F<speed>" is appended only when a speed is given.
     */
    override suspend fun executePrintHeadCommand(cmd: PrintHeadCommand) = when (cmd) {
        is PrintHeadCommand.HomePrintHeadCommand -> post("printhead", OctoPrintHeadCommand.HomePrintHeadCommand(cmd.axes))
        is PrintHeadCommand.JogPrintHeadCommand -> post("printhead", OctoPrintHeadCommand.JogPrintHeadCommand(cmd.x, cmd.y, cmd.z, cmd.speed?.roundToInt()))
        is PrintHeadCommand.MovePrintHeadCommand -> executeGcodeCommand(
            GcodeCommand.Batch(listOf("G90", "G0 X${cmd.x} Y${cmd.y} Z${cmd.z}" + (cmd.speed?.let { " F$it" } ?: "")))
        )
    }

    /**
     * A single command is wrapped in a one-element list, so both cases post the same {"commands":
     * [...]} body to api/printer/command.
     */
    override suspend fun executeGcodeCommand(cmd: GcodeCommand) = post(
        "command",
        GcodeBody(
            when (cmd) {
                is GcodeCommand.Single -> listOf(cmd.command)
                is GcodeCommand.Batch -> cmd.commands
            }
        )
    )

    /**
     * The percentage is scaled to the 0 to 255 range of the M106 S value and rounded: 100 gives
     * 255 and 0 gives 0.
     */
    override suspend fun setFanSpeed(component: String, percent: Float) =
        executeGcodeCommand(GcodeCommand.Single("M106 S${(percent * 2.55f).roundToInt()}"))

    /**
     * The function is inline and reified so setBody receives the real type of T and the body can
     * be serialized. The path is the last segment under api/printer. The response is not read.
     */
    private suspend inline fun <reified T : Any> post(path: String, body: T) {
        baseUrlRotator.request {
            httpClient.post {
                urlFromPath(it, "api", "printer", path)
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
    }

    /**
     * This is serialized as the command endpoint's body, a list of G-code lines.
     */
    @Serializable
    private data class GcodeBody(val commands: List<String>)
}
