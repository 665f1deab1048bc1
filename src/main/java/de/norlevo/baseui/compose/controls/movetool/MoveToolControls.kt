/*
 * Draws the move tool controls from a MoveToolControlsState and forwards taps to that state's
 * actions. rememberMoveToolControlsState builds the state for the current printer: it collects the
 * view model's state, shows the core's errors in an error dialog and keeps the chosen jog step in
 * Compose state. Every jog passes that step along. Homing, move-to and special commands suspend in
 * the core, while jogging goes through the view model. When limited controls are on, only the step
 * buttons and the jog arrows stay usable.
 */
package de.norlevo.baseui.compose.controls.movetool

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.common.enter_value.EnterValueFragment
import de.norlevo.baseui.compose.controls.ControlsErrorDialog
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.components.EnterValueDialogInputConfig
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.components.OctoIconButton
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.menu.LocalAndroidMenuHost
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.controls.MoveControlsSettingsMenu
import de.norlevo.octoapp.sharedcommon.ext.format
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.octoapp.viewmodels.MoveControlsViewModelCore.Axis
import de.norlevo.octoapp.viewmodels.MoveControlsViewModelCore.Direction

/**
 * Jogs the tool head by the chosen step, homes it, moves it to a typed position and runs the
 * printer's special commands. With limited controls (while printing) it only jogs. The settings
 * button opens the move settings.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MoveToolControls(
    editState: EditState,
    state: MoveToolControlsState,
) {
    // When the control is hidden, nothing is composed, not even the title or the settings button.
    if (!state.visible) return
    // The id and menu host are read here because composition locals cannot be read inside the
    // onAction lambda, which runs outside composition.
    val instanceId = LocalOctoPrint.current.id
    val menuHost = LocalAndroidMenuHost.current
    // These strings are resolved during composition because the move-to click handler below is not
    // composable and cannot call stringResource.
    val moveToTitle = stringResource(R.string.move_controls___move_to)
    val moveConfirm = stringResource(R.string.move_controls___move)
    // The settings menu gets the special commands as a label-to-command map, so when two commands
    // share a label only the later one survives.
    ControlsScaffold(
        title = stringResource(R.string.widget_move),
        editState = editState,
        testTag = "move",
        actionIcon = R.drawable.ic_round_settings_24,
        actionDescription = stringResource(R.string.move_settings),
        onAction = { menuHost.pushMenu(MoveControlsSettingsMenu(instanceId, state.specialCommands.associate { it.label to it.command })) },
    ) {
        // The position line only appears once the state knows a real-time position.
        state.realTimePosition?.let {
            Text(
                text = stringResource(R.string.move_controls___position, it.x.format(), it.y.format(), it.z.format()),
                style = OctoAppTheme.typography.base,
                modifier = Modifier.testTag("move-position"),
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin0)) {
            // Each step option gets an equal share of the row, and the selected one is drawn as
            // primary. The test tag uses the same formatted text as the label.
            state.resolutionOptions.forEach { option ->
                OctoButton(
                    text = option.format(maxDecimals = 3),
                    small = true,
                    horizontalPadding = false,
                    type = if (option == state.selectedResolution) OctoButtonType.Primary else OctoButtonType.Secondary,
                    modifier = Modifier.weight(1f).testTag("move-step-${option.format(maxDecimals = 3)}"),
                    onClick = { state.selectedResolution = option },
                )
            }
        }

        // The painters are loaded once here and shared by every jog and home button through the
        // ControlsRowScope.
        with(RowIcons(painterResource(R.drawable.ic_round_arrow_upward_24), painterResource(R.drawable.ic_round_home_24))) {
            JogRow(state)
        }

        // With limited controls, home-all, move-to and the special commands are left out entirely.
        // The jog row still shows, but its home buttons are disabled.
        if (!state.limitedControls) {
            Row(horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)) {
                OctoButton(
                    text = stringResource(R.string.move_controls___home_all),
                    small = true,
                    modifier = Modifier.weight(1f).testTag("move-home-all"),
                    onClick = { state.homeAll() },
                )
                // The dialog is prefilled with the current position, or left empty when it is
                // unknown. Each field is checked with toMm, and the results come back in X, Y, Z
                // order and are parsed again before moveTo. A null result means no move is made.
                OctoButton(
                    text = moveToTitle,
                    small = true,
                    enabled = state.canMoveToPosition,
                    modifier = Modifier.weight(1f).testTag("move-to"),
                    onClick = {
                        val position = state.realTimePosition
                        val inputs = listOf("X" to position?.x, "Y" to position?.y, "Z" to position?.z).map { (axis, value) ->
                            EnterValueDialogInputConfig(
                                value = value?.format() ?: "",
                                hint = axis,
                                validator = { input -> if (input.toMm() == null) getString("error_please_enter_a_value") else null },
                                label = axis,
                                keyboardType = InputMenuItem.KeyboardType.NumbersNegative,
                            )
                        }
                        EnterValueFragment.requestEnterValues(moveToTitle, moveConfirm, inputs)?.mapNotNull { it.toMm() }?.let { (x, y, z) ->
                            state.moveTo(x, y, z)
                        }
                    },
                )
            }

            // The commands wrap onto further lines when they do not fit, and each button sends its
            // command text unchanged.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)) {
                state.specialCommands.forEach {
                    OctoButton(text = it.label, small = true, type = OctoButtonType.Secondary, onClick = { state.executeCommand(it.command) })
                }
            }
        }
    }
}

/**
 * Accepts a decimal comma: "1,5" becomes 1.5. Text that still does not parse, such as "1,234.5"
 * (which turns into "1.234.5"), gives null.
 */
private fun String.toMm() = replace(",", ".").toFloatOrNull()

/**
 * Only carries the two painters that JogRow and its buttons read through ControlsRowScope.
 */
private class RowIcons(override val arrowIcon: Painter, override val homeIcon: Painter) : ControlsRowScope

/**
 * X and Y as a cross around their home button, Z as a column around its own.
 */
@Composable
private fun ControlsRowScope.JogRow(state: MoveToolControlsState) = Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceEvenly,
    verticalAlignment = Alignment.CenterVertically,
) {
    // Layout: Y+ sits on top with the arrow unrotated, X- is on the left at 270°, X+ on the right
    // at 90° and Y- at the bottom at 180°.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        JogButton(state, Axis.Y, Direction.Positive, rotation = 0f)
        Row(verticalAlignment = Alignment.CenterVertically) {
            JogButton(state, Axis.X, Direction.Negative, rotation = 270f)
            // Homing is disabled under limited controls, while jogging stays possible.
            HomeButton("move-home-xy", homed = state.xyHomed, enabled = !state.limitedControls) { state.homeXYAxis() }
            JogButton(state, Axis.X, Direction.Positive, rotation = 90f)
        }
        JogButton(state, Axis.Y, Direction.Negative, rotation = 180f)
    }
    // Z+ points up and Z- down, with the Z home button between them.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        JogButton(state, Axis.Z, Direction.Positive, rotation = 0f)
        HomeButton("move-home-z", homed = state.zHomed, enabled = !state.limitedControls) { state.homeZAxis() }
        JogButton(state, Axis.Z, Direction.Negative, rotation = 180f)
    }
}

/**
 * The single upward arrow is rotated to point each way. For X negative the description is "X-" and
 * the tag is "move-x-negative".
 */
@Composable
private fun ControlsRowScope.JogButton(state: MoveToolControlsState, axis: Axis, direction: Direction, rotation: Float) = OctoIconButton(
    painter = arrowIcon,
    contentDescription = axis.name + if (direction == Direction.Positive) "+" else "-",
    modifier = Modifier.rotate(rotation).testTag("move-${axis.name.lowercase()}-${direction.name.lowercase()}"),
    onClick = { state.jog(axis, direction) },
)

/**
 * Green once the axes are homed.
 */
@Composable
private fun ControlsRowScope.HomeButton(tag: String, homed: Boolean?, enabled: Boolean, onClick: suspend () -> Unit) = OctoIconButton(
    painter = homeIcon,
    contentDescription = stringResource(R.string.move_controls___home),
    iconColor = if (homed == true) OctoAppTheme.colors.green else OctoAppTheme.colors.accent,
    enabled = enabled,
    modifier = Modifier.testTag(tag),
    onClick = onClick,
)

/**
 * The returned object is what MoveToolControls reads and calls.
 */
@Composable
fun rememberMoveToolControlsState(): MoveToolControlsState {
    val factory = MoveToolControlsViewModel.Factory(LocalOctoPrint.current.id)
    // Keyed by the factory id, so each printer gets its own view model.
    val vm = viewModel<MoveToolControlsViewModel>(key = factory.id, factory = factory)
    // The collected value can be null, so each getter below has a fallback: hidden, not limited,
    // no position, no move-to and no special commands.
    val state = vm.state.collectAsState()
    // Errors raised by the core's actions appear here as a dialog, the latest one until it is
    // dismissed.
    ControlsErrorDialog(vm.core.errors)
    // A new state object is built only when the view model changes. The chosen step therefore
    // survives recomposition but goes back to the default when the view model changes.
    return remember(vm) {
        object : MoveToolControlsState {
            /**
             * Getters read state.value on every access, so they always show the latest emission
             * without the object being rebuilt.
             */
            override val visible get() = state.value?.visible == true
            override val limitedControls get() = state.value?.limitedControls == true
            override val realTimePosition get() = state.value?.realTimePosition
            override val canMoveToPosition get() = state.value?.canMoveToPosition == true
            /**
             * Starts at the second resolution option, so at least two options are needed. Being
             * Compose state, a change recolours the step buttons.
             */
            override var selectedResolution by mutableFloatStateOf(resolutionOptions[1])
            override val xyHomed get() = state.value?.xyHomed
            override val zHomed get() = state.value?.zHomed
            override val specialCommands get() = state.value?.specialCommands.orEmpty()
            /**
             * Jogging is the only action routed through the view model, and it carries the
             * selected step. The other actions call the core directly.
             */
            override fun jog(axis: Axis, direction: Direction) = vm.jog(axis, direction, selectedResolution)
            override suspend fun homeXYAxis() = vm.core.home(Axis.X, Axis.Y)
            override suspend fun homeZAxis() = vm.core.home(Axis.Z)
            /**
             * Homes X, Y and Z in one call, while the two home buttons above each pass their own
             * subset.
             */
            override suspend fun homeAll() = vm.core.home(Axis.X, Axis.Y, Axis.Z)
            override suspend fun executeCommand(command: String) = vm.core.executeCommand(command)
            override suspend fun moveTo(x: Float, y: Float, z: Float) = vm.core.moveTo(x, y, z)
        }
    }
}
