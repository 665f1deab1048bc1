/*
 * Reads the printer's state and sends it control commands, each a suspending call. Temperatures
 * and offsets arrive as maps from component name to °C, so several components can change in one
 * call. Extruder and fan calls name a single component; print-head moves and G-code come as
 * command objects. All units follow the interface comment.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.commands.PrintHeadCommand
import de.norlevo.octoapp.engine.models.printer.PrinterState

/**
 * Temperatures in °C keyed by component, lengths in mm, speeds in mm/min, fan speeds in percent.
 */
interface PrinterApi {
    suspend fun getPrinterState(): PrinterState
    suspend fun setTemperatureTargets(targets: Map<String, Float>)
    suspend fun setTemperatureOffsets(offsets: Map<String, Float>)
    suspend fun extrudeFilament(length: Float, speedMmMin: Float)
    suspend fun changeZOffset(changeMm: Float)
    suspend fun saveZOffset()
    suspend fun resetZOffset()
    suspend fun selectExtruder(component: String)
    suspend fun executePrintHeadCommand(cmd: PrintHeadCommand)
    suspend fun executeGcodeCommand(cmd: GcodeCommand)
    suspend fun setFanSpeed(component: String, percent: Float)
}
