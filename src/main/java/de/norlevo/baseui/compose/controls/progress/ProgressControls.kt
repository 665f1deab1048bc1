/*
 * Shows the running print's progress in a controls card for the current printer. A view model for
 * each printer turns the core's state into a StateFlow that starts at null. The composable draws
 * nothing unless there is a state whose current data is printing and has both progress and
 * settings. Each detail line appears only when its value exists and its setting is on: thumbnail,
 * file name or path, time used, time left with an optional ETA, layer, and Z height. All of them
 * use the chosen font size, and the card's action opens the progress settings menu.
 */
package de.norlevo.baseui.compose.controls.progress

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.components.OctoPicassoImage
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.menu.LocalAndroidMenuHost
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.menu.controls.ProgressControlsSettingsMenu
import de.norlevo.octoapp.sharedcommon.ext.format
import de.norlevo.octoapp.sharedcommon.ext.formatAsSecondsDuration
import de.norlevo.octoapp.sharedcommon.ext.formatAsSecondsEta
import de.norlevo.octoapp.viewmodels.ProgressControlsViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

/**
 * The running print: its progress and the details the progress settings (behind the settings
 * button) switch on. Hidden while nothing prints.
 */
@Composable
fun ProgressControls(editState: EditState) {
    val factory = ProgressControlsViewModel.Factory(LocalOctoPrint.current.id)
    val viewModel = viewModel<ProgressControlsViewModel>(key = factory.id, factory = factory)
    val state by viewModel.state.collectAsState()
    // The card is hidden when the state is null (before the first emission), when there is no
    // current data, or when the flags say the printer is not printing.
    val current = state?.current?.takeIf { it.state.flags.isPrinting() } ?: return
    val progress = current.progress ?: return
    val settings = state?.settings ?: return
    val host = LocalAndroidMenuHost.current
    // The font size setting picks one text style, which every detail line below uses.
    val style = when (settings.fontSize) {
        ProgressWidgetSettings.FontSize.Small -> OctoAppTheme.typography.label
        ProgressWidgetSettings.FontSize.Normal -> OctoAppTheme.typography.base
        ProgressWidgetSettings.FontSize.Large -> OctoAppTheme.typography.subtitle
    }

    ControlsScaffold(
        title = stringResource(R.string.widget_progress___title),
        editState = editState,
        testTag = "progress-controls",
        actionIcon = R.drawable.ic_round_settings_24,
        actionDescription = stringResource(R.string.progress_widget___settings___title),
        onAction = { host.pushMenu(ProgressControlsSettingsMenu()) },
    ) {
        // completion is a percentage, divided by 100 for the 0..1 indicator, e.g. 37.5 gives
        // 0.375. An unknown completion counts as 0.
        LinearProgressIndicator(progress = { (progress.completion ?: 0f) / 100f }, modifier = Modifier.fillMaxWidth())
        Row {
            // The thumbnail shows only if the file has a small thumbnail and the setting allows
            // it.
            current.job?.file?.smallThumbnail?.takeIf { settings.showThumbnail }?.let {
                OctoPicassoImage(modifier = Modifier.size(48.dp), path = it.path)
            }
            // The raw percentage goes into the string's format; an unknown value shows as 0.
            Text(text = stringResource(R.string.controls___progress, progress.completion ?: 0f), style = style, modifier = Modifier.testTag("progress-percent"))
        }
        // The None style yields null, so the name line is skipped entirely. Compact shows the file
        // name and Full shows its path.
        current.job?.file?.let { file ->
            when (settings.printNameStyle) {
                ProgressWidgetSettings.PrintNameStyle.None -> null
                ProgressWidgetSettings.PrintNameStyle.Compact -> file.name
                ProgressWidgetSettings.PrintNameStyle.Full -> file.path
            }
        }?.let { Text(text = it, style = style, modifier = Modifier.testTag("progress-file")) }
        // The used time is formatted as a duration of seconds.
        progress.printTime?.takeIf { settings.showUsedTime }?.let {
            Text(text = stringResource(R.string.progress_widget___time_used, it.formatAsSecondsDuration()), style = style)
        }
        // The time-left line needs both its setting and an ETA style other than None. Full appends
        // the ETA in parentheses; any other style adds nothing.
        progress.printTimeLeft?.takeIf { settings.showLeftTime && settings.etaStyle != ProgressWidgetSettings.EtaStyle.None }?.let {
            val eta = if (settings.etaStyle == ProgressWidgetSettings.EtaStyle.Full) " (${it.formatAsSecondsEta()})" else ""
            Text(text = stringResource(R.string.progress_widget___time_left, it.formatAsSecondsDuration()) + eta, style = style)
        }
        progress.currentLayer?.takeIf { settings.showLayer }?.let {
            // An unknown total layer count shows as "?".
            Text(text = stringResource(R.string.progress_widget___layer_x_of_y, it, progress.totalLayer ?: "?"), style = style, modifier = Modifier.testTag("progress-layer"))
        }
        // The Z height comes from the toolhead's real-time stats; without those stats, the line is
        // hidden.
        current.realTimeStats?.toolhead?.z?.takeIf { settings.showZHeight }?.let {
            Text(text = stringResource(R.string.progress_widget___z_height, it.format()), style = style)
        }
    }
}

class ProgressControlsViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = ProgressControlsViewModelCore(instanceId)
    /**
     * The null start value lets the composable tell that no state has arrived yet.
     */
    val state = core.state.stateIn(viewModelScope, SharingStarted.whileSubscribedOcto, null)

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        // The id serves as the view model key, so each printer instance gets its own view model.
        val id = this::class.qualifiedName + "@" + instanceId

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = ProgressControlsViewModel(instanceId) as T
    }
}
