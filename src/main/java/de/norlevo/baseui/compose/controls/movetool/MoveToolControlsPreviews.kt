/*
 * Defines two composable previews of MoveToolControls, each passing the shared preview edit state
 * and an inline MoveToolControlsState whose actions all return Unit and do nothing. The first
 * shows unknown homing, no live position and a single special command. The second shows a known
 * position, XY homed but Z not, moving to a position allowed and three commands. Only the selected
 * resolution holds real Compose state, so picking a step size is the one interaction that changes
 * what is shown.
 */
package de.norlevo.baseui.compose.controls.movetool

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.octoapp.viewmodels.MoveControlsViewModelCore

/**
 * Unknown-homing case: both homing flags and the live position are null.
 */
internal val moveToolControlsPreview1 = @Composable {
    val forPreview = EditState.forPreview

    MoveToolControls(
        editState = forPreview,
        state = object : MoveToolControlsState {
            override var canMoveToPosition = false
            override var limitedControls = false
                private set
            // The null initializer fixes the type to a nullable nothing, so this preview can never
            // hold a position.
            override var realTimePosition = null
                private set
            override var xyHomed: Boolean? = null
                private set
            override var zHomed: Boolean? = null
                private set
            override val visible = true
            // Held in remembered float state so a new selection survives recomposition; it starts
            // at resolutionOptions[1], which is 10 with the default option list.
            override var selectedResolution by remember { mutableFloatStateOf(resolutionOptions[1]) }
            override val specialCommands = listOf(MoveControlsViewModelCore.State.SpecialCommand("Home", "G28"))

            override suspend fun moveTo(x: Float, y: Float, z: Float) = Unit
            override suspend fun homeXYAxis() = Unit
            override suspend fun homeAll() = Unit
            override suspend fun executeCommand(command: String) = Unit
            override suspend fun homeZAxis() = Unit
            override fun jog(axis: MoveControlsViewModelCore.Axis, direction: MoveControlsViewModelCore.Direction) = Unit
        },
    )
}

/**
 * Homed-XY case with Z not homed, a fixed live position and moving to a position allowed.
 */
internal val moveToolControlsPreview2 = @Composable {
    val forPreview = EditState.forPreview

    MoveToolControls(
        editState = forPreview,
        state = object : MoveToolControlsState {
            override var limitedControls = false
                private set
            override var zHomed = false
                private set
            override val visible = true
            override val realTimePosition = MoveControlsViewModelCore.Position(123.1111f, 43.231f, 98.32f)
            override var canMoveToPosition = true
            override val xyHomed = true
            override var selectedResolution by remember { mutableFloatStateOf(resolutionOptions[1]) }
            // Three entries exercise a command list longer than one, each pairing a label with its
            // command string.
            override val specialCommands = listOf(
                MoveControlsViewModelCore.State.SpecialCommand("Home", "G28"),
                MoveControlsViewModelCore.State.SpecialCommand("Quad Gantry Level", "1"),
                MoveControlsViewModelCore.State.SpecialCommand("Bed Screws Adjust", "2"),
            )

            // Every action is a no-op here, so tapping controls leaves this state unchanged apart
            // from the resolution.
            override suspend fun moveTo(x: Float, y: Float, z: Float) = Unit
            override suspend fun homeXYAxis() = Unit
            override suspend fun homeZAxis() = Unit
            override suspend fun homeAll() = Unit
            override suspend fun executeCommand(command: String) = Unit
            override fun jog(axis: MoveControlsViewModelCore.Axis, direction: MoveControlsViewModelCore.Direction) = Unit
        },
    )
}
