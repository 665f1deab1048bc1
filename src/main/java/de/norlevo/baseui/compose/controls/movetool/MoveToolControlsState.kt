/*
 * Describes everything the move tool controls read and call: visibility, limited mode, homing
 * flags, the live position, step resolution choices and special commands, plus jogging, homing,
 * custom commands and absolute moves.
 */
package de.norlevo.baseui.compose.controls.movetool

import de.norlevo.octoapp.viewmodels.MoveControlsViewModelCore

interface MoveToolControlsState {
    val visible: Boolean
    val limitedControls: Boolean
    val realTimePosition: MoveControlsViewModelCore.Position?
    val canMoveToPosition: Boolean
    /**
     * The default steps run from 100 down to 0.025, largest first.
     */
    val resolutionOptions: List<Float>
        get() = listOf(100f, 10f, 1f, 0.1f, 0.025f)
    var selectedResolution: Float
    val xyHomed: Boolean?
    val zHomed: Boolean?
    val specialCommands: List<MoveControlsViewModelCore.State.SpecialCommand>

    fun jog(axis: MoveControlsViewModelCore.Axis, direction: MoveControlsViewModelCore.Direction)

    suspend fun homeXYAxis()
    suspend fun homeZAxis()
    suspend fun homeAll()
    suspend fun executeCommand(command: String)
    suspend fun moveTo(x: Float, y: Float, z: Float)
}
