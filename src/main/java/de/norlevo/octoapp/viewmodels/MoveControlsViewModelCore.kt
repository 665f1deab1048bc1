/*
 * state combines the passive message flow, the instance configuration and the move-during-print
 * preference, and emits only when the derived State differs from the previous one. Each action
 * turns its arguments into one use case call and runs it through report, so failures reach
 * reportException instead of the caller. The special commands come from the Klipper bed leveling
 * settings among the printer's plugins, one for each feature that is set.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.ExecuteGcodeCommandUseCase
import de.norlevo.octoapp.base.usecase.HomePrintHeadUseCase
import de.norlevo.octoapp.base.usecase.JogPrintHeadUseCase
import de.norlevo.octoapp.base.usecase.MovePrintHeadUseCase
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The tool head of a printer: its position and homing from the live status, and the moves. While
 * a print runs the control shows only if moving during prints is allowed, and then only to jog.
 * Failed moves go to [errors].
 */
class MoveControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val graph = SharedBaseInjector.get()
    private val jogPrintHeadUseCase = graph.jogPrintHeadUseCase()
    private val homePrintHeadUseCase = graph.homePrintHeadUseCase()
    private val movePrintHeadUseCase = graph.movePrintHeadUseCase()
    private val executeGcodeCommandUseCase = graph.executeGcodeCommandUseCase()

    val state: Flow<State> = combine(
        graph.printerEngineProvider.passiveCurrentMessageFlow("move-controls", instanceId),
        graph.printerConfigRepository.instanceInformationFlow(instanceId),
        graph.preferences.updatedFlow.map { it.moveDuringPrint },
    ) { current, config, moveDuringPrint ->
        val toolhead = current.realTimeStats?.toolhead
        val printing = current.state.flags.isPrinting()
        val canMoveAbsolute = config?.systemInfo?.capabilities?.contains(SystemInfo.Capability.AbsoluteToolheadMove) == true
        // Moving to a point needs the backend capability and both XY and Z reported as homed; an
        // unknown homing state counts as not homed. The position is null unless all three
        // coordinates are known. While printing, the control is hidden if moveDuringPrint is off,
        // and shown but limited if it is on.
        State(
            visible = !printing || moveDuringPrint,
            limitedControls = printing,
            realTimePosition = toolhead?.let { t -> if (t.x != null && t.y != null && t.z != null) Position(t.x, t.y, t.z) else null },
            canMoveToPosition = canMoveAbsolute && toolhead?.homedXY == true && toolhead.homedZ == true,
            xyHomed = toolhead?.homedXY,
            zHomed = toolhead?.homedZ,
            specialCommands = config?.settings?.plugins?.klipperBedLeveling?.specialCommands().orEmpty(),
        )
    }.distinctUntilChanged()

    /**
     * Kept in the order listed, and a feature whose setting is null is left out. probe and nozzle
     * must also be true, while the others only need to be present.
     */
    private fun Settings.KlipperBedLeveling.specialCommands() = listOfNotNull(
        quadGantryLevel?.let { State.SpecialCommand(getString("move_controls___quad_gantry_level"), "QUAD_GANTRY_LEVEL") },
        zTiltAdjust?.let { State.SpecialCommand(getString("move_controls___z_tilt_adjust"), "Z_TILT_ADJUST") },
        bedMeshCalibrate?.let { State.SpecialCommand(getString("move_controls___bed_mesh_calibrate"), "BED_MESH_CALIBRATE") },
        bedScrews?.let { State.SpecialCommand(getString("move_controls___bed_screws_adjust"), "BED_SCREWS_ADJUST") },
        screwsTiltAdjust?.let { State.SpecialCommand(getString("move_controls___screws_tilt_calculate"), "SCREWS_TILT_CALCULATE") },
        probe?.takeIf { it }?.let { State.SpecialCommand(getString("move_controls___probe_calibrate"), "PROBE_CALIBRATE") },
        nozzle?.takeIf { it }?.let { State.SpecialCommand(getString("move_controls___z_endstop_calibrate"), "Z_ENDSTOP_CALIBRATE") },
    )

    /**
     * Moves one axis by [distance] mm; the printer's move settings invert it and give the feed rate.
     */
    suspend fun jog(axis: Axis, direction: Direction, distance: Float) = report {
        // Example: Z, Negative, 10 moves Z by -10 and X and Y by 0.
        val mm = if (direction == Direction.Positive) distance else -distance
        jogPrintHeadUseCase.execute(
            JogPrintHeadUseCase.Param(
                instanceId = instanceId,
                xDistance = if (axis == Axis.X) mm else 0f,
                yDistance = if (axis == Axis.Y) mm else 0f,
                zDistance = if (axis == Axis.Z) mm else 0f,
            )
        )
    }

    suspend fun home(vararg axes: Axis) = report {
        // Axis names go out in lowercase, so home(X, Y) sends "x" and "y"; with no axes the list
        // is empty.
        homePrintHeadUseCase.execute(HomePrintHeadUseCase.Param(axes = axes.map { it.name.lowercase() }, instanceId = instanceId))
    }

    suspend fun moveTo(x: Float, y: Float, z: Float) = report {
        movePrintHeadUseCase.execute(MovePrintHeadUseCase.Param(x = x, y = y, z = z, instanceId = instanceId))
    }

    suspend fun executeCommand(command: String) = report {
        // The text is split at line breaks into a batch, one command per line.
        executeGcodeCommandUseCase.execute(ExecuteGcodeCommandUseCase.Param(command = GcodeCommand.Batch(command.lines()), instanceId = instanceId))
    }

    /**
     * Every Exception from the block is handed to reportException, and the action returns
     * normally.
     */
    private suspend fun report(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            reportException(e)
        }
    }

    /**
     * xyHomed and zHomed are null when the message carries no toolhead.
     */
    data class State(
        val visible: Boolean,
        val limitedControls: Boolean,
        val realTimePosition: Position?,
        val canMoveToPosition: Boolean,
        val xyHomed: Boolean?,
        val zHomed: Boolean?,
        val specialCommands: List<SpecialCommand>,
    ) {
        data class SpecialCommand(val label: String, val command: String)
    }

    data class Position(val x: Float, val y: Float, val z: Float)

    enum class Axis { X, Y, Z }

    enum class Direction { Positive, Negative }
}
