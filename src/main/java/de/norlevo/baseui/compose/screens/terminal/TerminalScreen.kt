/*
 * Renders a printer terminal as a log list above an input bar, reading every value from a
 * TerminalController and sending user actions to its suspend functions. rememberTerminalController
 * builds that controller over a TerminalViewModel, exposing the view model's state flow with an
 * empty, input-disabled starting state until the flow first emits. The previews pass a fixed
 * controller with sample log lines and actions that do nothing.
 */
package de.norlevo.baseui.compose.screens.terminal

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel

import de.norlevo.baseui.compose.controls.plugins.KlipperBedLevelSupport
import de.norlevo.baseui.compose.framework.layout.CollapsibleHeaderScreenScaffold
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import de.norlevo.octoapp.base.data.models.GcodeHistoryItem
import de.norlevo.octoapp.viewmodels.TerminalViewModelCore

import kotlin.time.Clock

@Composable
fun TerminalScreen(controller: TerminalController) {
    CollapsibleHeaderScreenScaffold(
        headerBackground = OctoAppTheme.colors.inputBackground,
        header = {

        },
        {

        }
    ) {
        Column {
            val listState = rememberLazyListState()
            // The list fades in from fully transparent when the first log lines arrive, and fades
            // back out when the logs become empty again, for example after a clear.
            val listAlpha by animateFloatAsState(if (controller.data.logs.isEmpty()) 0f else 1f)

            // Bed level support is composed only outside preview mode.
            if (!OctoAppTheme.isPreview()) {
                KlipperBedLevelSupport()
            }

            // weight(1f) gives the log list all the height the input bar leaves over, so the input
            // stays at the bottom. Setting alpha inside the graphicsLayer block reads the animated
            // value while drawing, so the fade does not recompose the list on every frame.
            TerminalLogs(
                modifier = Modifier
                    .weight(1f)
                    .graphicsLayer {
                        alpha = listAlpha
                    },
                useStyledLog = controller.data.useStyledList,
                logs = controller.data.logs,
                inputEnabled = controller.data.inputEnabled,
                onRunGcode = controller::executeGcode,
                listState = listState,
            )

            // The scroll to the first item runs only after executeGcode returns, because both are
            // suspend calls made one after the other in the same lambda.
            TerminalInput(
                modifier = Modifier.Companion.background(OctoAppTheme.colors.windowBackground),
                inputEnabled = controller.data.inputEnabled,
                supportsStyledLogs = controller.data.supportsStyledList,
                shortcutsLogLines = controller.data.shortcuts,
                onRunGcode = { gcode ->
                    controller.executeGcode(gcode)
                    listState.scrollToItem(index = 0)
                },
                onSwitchLogStyleRequested = controller::toggleStyledLogs,
                onClearLogRequested = controller::clear,
                hasCustomGcode = controller.data.useStyledList,
                runningScripts = controller.data.filterCount
            )
        }

    }
}

@Composable
fun rememberTerminalController(): TerminalController {
    // The view model is stored under the factory's id, and the factory is built from the current
    // LocalOctoPrint id, so each instance keeps its own view model.
    val id = LocalOctoPrint.current.id
    val factory = TerminalViewModel.Factory(id)
    val viewModel = viewModel<TerminalViewModel>(key = factory.id, factory = factory)
    // This starting state is used until the flow emits. It has no logs and input disabled, so the
    // list starts fully transparent and the input starts disabled, while the shortcuts are already
    // taken from the view model.
    val state = viewModel.state.collectAsState(
        TerminalViewModelCore.State(
            logs = emptyList(),
            shortcuts = viewModel.shortcuts,
            supportsStyledList = false,
            inputEnabled = false,
            filterCount = 0,
            useStyledList = false
        )
    )
    // The controller is kept across recompositions and only rebuilt when state or viewModel
    // change. data is a getter over state.value, so each read happens during composition and
    // recomposes the screen on new state.
    return remember(state, viewModel) {
        object : TerminalController {
            override val data get() = state.value
            override suspend fun clear() = viewModel.clearLogs()
            override suspend fun executeGcode(gcode: String) = viewModel.executeGcode(gcode = gcode)
            override suspend fun toggleStyledLogs() = viewModel.toggleStyledLogs()
        }
    }
}

/**
 * Builds six sample lines with ids from -1 to 4 and three shortcuts, one of them a favorite.
 */
@Preview
@Composable
private fun BasePreview(
    inputEnabled: Boolean = true,
    supportsStyled: Boolean = true,
    logs: List<TerminalViewModelCore.TerminalLogLine> = listOf(
        TerminalViewModelCore.TerminalLogLine(
            -1,
            Clock.System.now(),
            "Random",
            "Random",
            false,
            false,
            false,
            false,
            false,
        ),
        TerminalViewModelCore.TerminalLogLine(
            0,
            Clock.System.now(),
            "G28",
            "G28",
            true,
            false,
            false,
            false,
            false,
        ),
        TerminalViewModelCore.TerminalLogLine(
            1,
            Clock.System.now(),
            "Wait",
            "Wait",
            false,
            false,
            true,
            false,
            false,
        ),
        TerminalViewModelCore.TerminalLogLine(
            2,
            Clock.System.now(),
            "Wait",
            "Wait",
            false,
            false,
            true,
            false,
            false,
        ),
        TerminalViewModelCore.TerminalLogLine(
            3,
            Clock.System.now(),
            "Done",
            "Done",
            false,
            true,
            false,
            false,
            false,
        ),
        TerminalViewModelCore.TerminalLogLine(
            4,
            Clock.System.now(),
            "Random",
            "Random",
            false,
            false,
            false,
            false,
            false,
        )
    ),
    shortcuts: List<GcodeHistoryItem> = listOf(
        GcodeHistoryItem(command = "G28", isFavorite = true),
        GcodeHistoryItem(command = "M500"),
        GcodeHistoryItem(command = "SAVE_STATE")
    ),
) = OctoAppThemeForPreview {
    TerminalScreen(controller = object : TerminalController {
        // This state is a plain fixed value rather than a State, and every action returns Unit, so
        // the preview never changes after it first renders.
        override val data = TerminalViewModelCore.State(
            logs = logs,
            inputEnabled = inputEnabled,
            shortcuts = shortcuts,
            supportsStyledList = supportsStyled,
            filterCount = 0,
            useStyledList = supportsStyled
        )
        override suspend fun clear() = Unit
        override suspend fun executeGcode(gcode: String) = Unit
        override suspend fun toggleStyledLogs() = Unit
    })
}

@Preview
@Composable
fun PreviewDefault() = BasePreview()

@Preview
@Composable
fun PreviewStyled() = BasePreview(supportsStyled = true)

/**
 * Renders the sample data with input disabled.
 */
@Preview
@Composable
fun PreviewInputDisabled() = BasePreview(inputEnabled = false)
