/*
 * Lays out a column with a horizontally scrolling button row and, below it, either the G-code
 * field or the printing hint. All actions are suspend callbacks from the caller. The buttons run
 * them directly, while the keyboard's send action launches them in a composition scope. The typed
 * command is local state. The send lambda empties the field before the command runs.
 */
package de.norlevo.baseui.compose.screens.terminal

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.components.OctoIconButton
import de.norlevo.baseui.compose.framework.components.OctoInputField
import de.norlevo.baseui.compose.framework.helpers.rememberMenuSheetState
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.data.models.GcodeHistoryItem
import de.norlevo.octoapp.menu.controls.TerminalFiltersMenu
import kotlinx.coroutines.launch

/**
 * The terminal's buttons (clear, the log style where the printer supports a styled log, the
 * filters with the count of selected ones in [runningScripts]; [hasCustomGcode] tells that the log
 * is styled now), the shortcuts and the G-code input. While input is off (printing) a hint stands
 * in for shortcuts and input.
 */
@Composable
fun TerminalInput(
    modifier: Modifier,
    inputEnabled: Boolean,
    supportsStyledLogs: Boolean,
    shortcutsLogLines: List<GcodeHistoryItem>,
    onRunGcode: suspend (String) -> Unit,
    onSwitchLogStyleRequested: suspend () -> Unit,
    onClearLogRequested: suspend () -> Unit,
    hasCustomGcode: Boolean,
    runningScripts: Int,
) = Column(
    modifier = modifier
        .fillMaxWidth()
        .padding(vertical = OctoAppTheme.dimens.margin1),
    verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
) {
    val instanceId = LocalOctoPrint.current.id
    // The filters menu is built for the current printer id.
    val filtersMenu = rememberMenuSheetState { TerminalFiltersMenu(instanceId) }
    // This scope is used only by the keyboard action, which cannot suspend itself. It is cancelled
    // when this content leaves composition.
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    // The text is copied before clearing, so the field is empty while the command runs but the
    // command still gets what was typed.
    val send = suspend {
        val gcode = input
        input = ""
        onRunGcode(gcode)
    }

    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = OctoAppTheme.dimens.margin2),
        horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    ) {
        OctoButton(
            text = stringResource(R.string.terminal___clear),
            modifier = Modifier.testTag("terminal-clear"),
            type = OctoButtonType.Secondary,
            small = true,
            onClick = onClearLogRequested,
        )
        if (supportsStyledLogs) {
            OctoButton(
                text = stringResource(if (hasCustomGcode) R.string.terminal___show_plain else R.string.terminal___show_styled),
                modifier = Modifier.testTag("terminal-style"),
                type = OctoButtonType.Secondary,
                small = true,
                onClick = onSwitchLogStyleRequested,
            )
        }
        // The count of selected filters is filled into the button label.
        OctoButton(
            text = stringResource(R.string.terminal___filters, runningScripts),
            modifier = Modifier.testTag("terminal-filters"),
            type = OctoButtonType.Secondary,
            small = true,
            onClick = { filtersMenu.show() },
        )
        if (inputEnabled) {
            // Shortcuts are offered only while input is allowed. A multi-line command shows as one
            // line, so "G28\nG1 Z10" reads "G28 | G1 Z10", yet it runs with its line breaks.
            shortcutsLogLines.forEach { shortcut ->
                OctoButton(
                    text = shortcut.command.lines().joinToString(" | "),
                    modifier = Modifier.testTag("terminal-shortcut:${shortcut.command}"),
                    type = OctoButtonType.Secondary,
                    small = true,
                    onClick = { onRunGcode(shortcut.command) },
                )
            }
        }
    }

    if (inputEnabled) {
        // The keyboard's send action ignores blank input, just as the send icon is disabled for
        // it.
        OctoInputField(
            value = input,
            onValueChange = { input = it },
            modifier = Modifier
                .padding(horizontal = OctoAppTheme.dimens.margin2)
                .testTag("terminal-input"),
            hint = stringResource(R.string.terminal___input_hint),
            keyBoardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { if (input.isNotBlank()) scope.launch { send() } }),
            trailing = {
                OctoIconButton(
                    painter = painterResource(R.drawable.ic_round_send_24),
                    contentDescription = stringResource(R.string.terminal___send),
                    modifier = Modifier.testTag("terminal-send"),
                    enabled = input.isNotBlank(),
                    onClick = send,
                )
            },
        )
    } else {
        // This hint replaces both the shortcuts and the field while input is off.
        Text(
            text = stringResource(R.string.terminal___printing_hint),
            style = OctoAppTheme.typography.labelSmall,
            modifier = Modifier
                .padding(horizontal = OctoAppTheme.dimens.margin2)
                .testTag("terminal-printing-hint"),
        )
    }
}
