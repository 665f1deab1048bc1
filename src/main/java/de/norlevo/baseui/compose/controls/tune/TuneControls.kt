/*
 * Shows a summary card of feed rate, flow rate and fan speeds while a print runs, and a full
 * screen to change them and the Z offset. Both composables share one TuneControlsViewModel per
 * printer through tuneControlsViewModel. The card needs both the core's tune state and the passive
 * printing flag. The screen turns active polling on for as long as it is composed. Value changes
 * go through requestPercent's dialog or the feed-rate menu into core.applyChanges, with only the
 * changed value non-null. The Z offset buttons call the core directly with the selected baby-step
 * interval.
 */
package de.norlevo.baseui.compose.controls.tune

import android.content.Context
import android.text.InputType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.findNavController
import de.norlevo.baseui.R
import de.norlevo.baseui.common.enter_value.EnterValueFragment
import de.norlevo.baseui.common.enter_value.EnterValueFragmentArgs
import de.norlevo.baseui.common.enter_value.NumberRangeValidator
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.helpers.rememberMenuSheetState
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.controls.ControlsErrorDialog
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.engine.models.tune.TuneState
import de.norlevo.octoapp.menu.controls.FeedRateMenu
import de.norlevo.octoapp.sharedcommon.ext.format
import de.norlevo.octoapp.viewmodels.TuneControlsViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The feed rate, flow rate and fans of the running print; its button opens the tune screen.
 * Hidden while nothing prints.
 */
@Composable
fun TuneControls(editState: EditState) {
    // A null state hides the card entirely.
    val state = rememberTuneControlsState() ?: return
    ControlsScaffold(
        title = stringResource(R.string.widget_tune___title),
        editState = editState,
        testTag = "tune-controls",
        actionIcon = R.drawable.ic_round_speed_24,
        actionDescription = stringResource(R.string.widget_tune___open),
        onAction = { state.openFullscreen() },
    ) {
        // The summary has one line per known rate or fan speed.
        Text(text = state.state.summary(), style = OctoAppTheme.typography.base)
    }
}

@Composable
private fun rememberTuneControlsState(): TuneControlsState? {
    val instanceId = LocalOctoPrint.current.id
    val viewModel = tuneControlsViewModel(instanceId)
    val tuneState by viewModel.state.collectAsState()
    val printing by viewModel.printing.collectAsState()
    val view = LocalView.current
    // The state is null, and the card hidden, unless the tune state has arrived and the printer
    // reports printing. Both flows start empty, at null and false.
    val current = tuneState?.takeIf { printing } ?: return null
    return object : TuneControlsState {
        override val state = current
        /**
         * The printer id travels to the tune screen as a navigation argument.
         */
        override fun openFullscreen() = view.findNavController().navigate(R.id.tuneControlsFragment, TuneControlsFragmentArgs(instanceId).toBundle())
    }
}

/**
 * The tune screen: polls the printer actively while shown. Feed rate, flow rate and fans are
 * typed (the feed rate picked from the printer's options where it has them) and applied; the Z
 * offset moves by the baby step intervals, is reset or saved to the printer's configuration.
 */
@Composable
fun TuneControlsScreen(instanceId: String) {
    val viewModel = tuneControlsViewModel(instanceId)
    val state by viewModel.state.collectAsState()
    // The intervals start as null, so no step buttons appear until settings load.
    val settings by viewModel.core.babyStepIntervals.collectAsState(null)
    val capabilities = LocalOctoPrint.current.systemInfo?.capabilities.orEmpty()
    val context = LocalContext.current
    // This holds the last tapped interval. The starting 0 matches no interval, so the first
    // interval is active at first.
    val step = remember { mutableFloatStateOf(0f) }
    // The menu returns the picked speed as text. Text that is not a number, or no result, leaves
    // the feed rate unchanged.
    val feedRateMenu = rememberMenuSheetState(
        onSelectCallback = { speed -> speed?.toFloatOrNull()?.let { viewModel.core.applyChanges(feedRate = it, flowRate = null, fanSpeeds = null) } },
        menuBuilder = { FeedRateMenu(state?.print?.feedRateInput as TuneState.Print.FeedRateInput.Specific) },
    )
    // Active polling runs exactly while this screen is composed. onDispose turns it off when the
    // screen leaves or the view model changes.
    DisposableEffect(viewModel) {
        viewModel.core.setActivePoll(true)
        onDispose { viewModel.core.setActivePoll(false) }
    }
    ControlsErrorDialog(viewModel.core.errors)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(OctoAppTheme.dimens.margin2).testTag("tune-screen"),
        verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    ) {
        Text(text = stringResource(R.string.widget_tune___title), style = OctoAppTheme.typography.title)
        val print = state?.print
        TuneButton("tune-feed-rate", stringResource(R.string.tune_print___feed_rate_label), print?.feedRate) {
            // Printers with fixed feed rate options get the menu. All others get a free percentage
            // between 0 and MaxRate.
            if (print?.feedRateInput is TuneState.Print.FeedRateInput.Specific) {
                feedRateMenu.show()
            } else {
                // A null from requestPercent, because the dialog was cancelled or the text was not
                // a number, skips the change.
                viewModel.requestPercent(context, context.getString(R.string.tune_print___feed_rate_label), print?.feedRate, MaxRate)?.let {
                    viewModel.core.applyChanges(feedRate = it, flowRate = null, fanSpeeds = null)
                }
            }
        }
        // The flow-rate button only appears when the print reports flow-rate control.
        if (print?.hasFlowRateControl == true) {
            TuneButton("tune-flow-rate", stringResource(R.string.tune_print___flow_rate_label), print.flowRate) {
                viewModel.requestPercent(context, context.getString(R.string.tune_print___flow_rate_label), print.flowRate, MaxRate)?.let {
                    viewModel.core.applyChanges(feedRate = null, flowRate = it, fanSpeeds = null)
                }
            }
        }
        // Fans that are not controllable are left out. Fan speeds are capped at 100 rather than
        // MaxRate.
        state?.fans?.filter { it.isControllable }?.forEach { fan ->
            TuneButton("tune-fan:${fan.component}", fan.label, fan.speed) {
                viewModel.requestPercent(context, fan.label, fan.speed, 100f)?.let {
                    // Only this fan's component is sent, as a one-entry map.
                    viewModel.core.applyChanges(feedRate = null, flowRate = null, fanSpeeds = mapOf(fan.component to it))
                }
            }
        }

        if (SystemInfo.Capability.BabyStep in capabilities) {
            val intervals = settings?.babyStepIntervals.orEmpty()
            // The active step is the chosen interval if it is still offered, else the first
            // interval, else 0. With intervals [0.01, 0.05] and a tap on 0.05, each up or down
            // moves by 0.05.
            val active = step.floatValue.takeIf { it in intervals } ?: intervals.firstOrNull() ?: 0f
            Text(
                text = stringResource(R.string.tune_print___z_offset_x, (state?.offsets?.z ?: 0f).format(maxDecimals = 3)),
                style = OctoAppTheme.typography.subtitle,
                modifier = Modifier.testTag("tune-z-offset"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)) {
                intervals.forEach { interval ->
                    OctoButton(
                        text = interval.format(maxDecimals = 3),
                        modifier = Modifier.testTag("tune-z-step:${interval.format(maxDecimals = 3)}"),
                        type = if (interval == active) OctoButtonType.Primary else OctoButtonType.PrimaryUnselected,
                        small = true,
                        onClick = { step.floatValue = interval },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)) {
                // Down and up move the offset by the active step in opposite directions. With no
                // intervals, both move it by 0.
                OctoButton(text = stringResource(R.string.tune_print___z_down), modifier = Modifier.testTag("tune-z-down"), small = true) { viewModel.core.changeOffset(-active) }
                OctoButton(text = stringResource(R.string.tune_print___z_up), modifier = Modifier.testTag("tune-z-up"), small = true) { viewModel.core.changeOffset(active) }
                // Reset only appears when the printer has the ResetZOffset capability. Save is
                // always offered once baby stepping is available.
                if (SystemInfo.Capability.ResetZOffset in capabilities) {
                    OctoButton(text = stringResource(R.string.tune_print___z_reset), modifier = Modifier.testTag("tune-z-reset"), type = OctoButtonType.Secondary, small = true) { viewModel.core.resetOffset() }
                }
                OctoButton(text = stringResource(R.string.tune_print___z_save), modifier = Modifier.testTag("tune-z-save"), type = OctoButtonType.Secondary, small = true) { viewModel.core.saveOffsetToConfig() }
            }
        }
    }
}

/**
 * Feed and flow rates accept percentages up to 500.
 */
private const val MaxRate = 500f

/**
 * An unknown percentage is shown as a dash instead of a number.
 */
@Composable
private fun TuneButton(tag: String, label: String, percent: Float?, onClick: suspend () -> Unit) = OctoButton(
    text = stringResource(R.string.tune_print___x_percent, label, percent?.format(maxDecimals = 0) ?: "–"),
    modifier = Modifier.fillMaxWidth().testTag(tag),
    type = OctoButtonType.Secondary,
    onClick = onClick,
)

/**
 * Known feed and flow rates come first, then each fan with a known speed, one per line. Feed 100,
 * no flow rate and a fan at 50 give two lines.
 */
@Composable
private fun TuneState.summary() = listOfNotNull(
    print?.feedRate?.let { stringResource(R.string.tune_print___x_percent, stringResource(R.string.tune_print___feed_rate_label), it.format(maxDecimals = 0)) },
    print?.flowRate?.let { stringResource(R.string.tune_print___x_percent, stringResource(R.string.tune_print___flow_rate_label), it.format(maxDecimals = 0)) },
).plus(fans.mapNotNull { fan -> fan.speed?.let { stringResource(R.string.tune_print___x_percent, fan.label, it.format(maxDecimals = 0)) } })
    .joinToString("\n")

/**
 * Both the card and the screen use this helper, so they get the same view model key for a printer.
 */
@Composable
private fun tuneControlsViewModel(instanceId: String): TuneControlsViewModel {
    val factory = TuneControlsViewModel.Factory(instanceId)
    return viewModel<TuneControlsViewModel>(key = factory.id, factory = factory)
}

class TuneControlsViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = TuneControlsViewModelCore(instanceId)
    val state = core.state.stateIn(viewModelScope, SharingStarted.whileSubscribedOcto, null)
    /**
     * This stays false until a current message reports printing, which keeps the card hidden.
     */
    val printing = SharedBaseInjector.get().printerEngineProvider.passiveCurrentMessageFlow("TuneControlsViewModel", instanceId)
        .map { it.state.flags.isPrinting() }
        .stateIn(viewModelScope, SharingStarted.whileSubscribedOcto, false)

    /**
     * Asks for a percentage from 0 to [max]; null when cancelled.
     */
    suspend fun requestPercent(context: Context, label: String, value: Float?, max: Float) = EnterValueFragment.request(
        EnterValueFragmentArgs(
            resultId = ResultPercent,
            title = label,
            selectAll = true,
            hint = context.getString(R.string.tune_print___percent_hint),
            inputType = InputType.TYPE_CLASS_NUMBER,
            value = value?.format(maxDecimals = 0),
            validator = NumberRangeValidator(0f, max),
        )
    )?.single()?.trim()?.toFloatOrNull()

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        val id = this::class.qualifiedName + "@" + instanceId

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = TuneControlsViewModel(instanceId) as T
    }

    private companion object {
        const val ResultPercent = 0x7e5730
    }
}
