package de.norlevo.baseui.compose.screens.terminal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.viewmodels.TerminalViewModelCore
import kotlinx.coroutines.launch

/**
 * The log, the newest line at the bottom (index 0 of the list state). Styled, a sent command stands
 * out and runs again on a tap while input is allowed, its answer up to the "ok" is indented and the
 * "ok" itself left out; plain, the lines show as the printer sent them. Errors show red, debug
 * lines light.
 */
@Composable
fun TerminalLogs(
    modifier: Modifier,
    useStyledLog: Boolean,
    logs: List<TerminalViewModelCore.TerminalLogLine>,
    inputEnabled: Boolean,
    onRunGcode: suspend (String) -> Unit,
    listState: LazyListState,
) {
    val scope = rememberCoroutineScope()
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        reverseLayout = true,
        contentPadding = PaddingValues(OctoAppTheme.dimens.margin2),
    ) {
        items(logs.filterNot { useStyledLog && it.isEnd }.asReversed(), key = { it.id }) { line ->
            val styledCommand = useStyledLog && line.isStart
            Text(
                text = if (useStyledLog) line.textStyled else line.text,
                style = OctoAppTheme.typography.data,
                fontWeight = if (styledCommand) FontWeight.Bold else null,
                color = when {
                    line.isError -> OctoAppTheme.colors.red
                    line.isDebug -> OctoAppTheme.colors.lightText
                    styledCommand -> OctoAppTheme.colors.accent
                    else -> OctoAppTheme.colors.normalText
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(if (line.isError) "terminal-error" else "terminal-line")
                    .padding(start = if (useStyledLog && line.isMiddle) OctoAppTheme.dimens.margin2 else OctoAppTheme.dimens.margin0)
                    .clickable(enabled = styledCommand && inputEnabled) { scope.launch { onRunGcode(line.textStyled) } },
            )
        }
    }
}
