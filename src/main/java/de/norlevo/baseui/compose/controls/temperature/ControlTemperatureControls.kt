/*
 * Lists each temperature component of the latest current message as a button. A tap lets the user
 * set that component's target and, where the core supports it, its offset. The composable reads
 * labels, editable ids and maxima from the view model's passive current-message StateFlow. The tap
 * calls changeTemperature, which waits for the EnterValueFragment dialog and passes the entered
 * values to the core's setTemperature.
 */
package de.norlevo.baseui.compose.controls.temperature

import android.content.Context
import android.text.InputType
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.common.enter_value.EnterValueFragment
import de.norlevo.baseui.common.enter_value.EnterValueFragmentArgs
import de.norlevo.baseui.common.enter_value.NumberRangeValidator
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.controls.ControlsErrorDialog
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.engine.models.printer.ComponentTemperature
import de.norlevo.octoapp.sharedcommon.ext.format
import de.norlevo.octoapp.viewmodels.ChangeTemperatureViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

/**
 * The printer's temperatures; a tap on one asks for its target (and offset, where the printer
 * takes one). Hidden while the printer reports none.
 */
@Composable
fun ControlTemperatureControls(editState: EditState) {
    val factory = ChangeTemperatureViewModel.Factory(LocalOctoPrint.current.id)
    val viewModel = viewModel<ChangeTemperatureViewModel>(key = factory.id, factory = factory)
    val current by viewModel.current.collectAsState()
    // Only the last temps entry counts. A null message, null temps or no entries all give an empty
    // list.
    val components = current?.temps?.lastOrNull()?.components.orEmpty()
    val context = LocalContext.current
    // The error dialog comes before the early return, so errors show even while the card is
    // hidden.
    ControlsErrorDialog(viewModel.core.errors)
    // Nothing is drawn until some component is reported.
    if (components.isEmpty()) return

    ControlsScaffold(title = stringResource(R.string.widget_temperature___title), editState = editState, testTag = "temperature-controls") {
        components.forEach { (id, temperature) ->
            val label = current?.tempLabels?.get(id) ?: id
            OctoButton(
                text = stringResource(R.string.controls___temperature, label, temperature.actual ?: 0f, temperature.target ?: 0f),
                modifier = Modifier.fillMaxWidth().testTag("temperature:$id"),
                type = OctoButtonType.Secondary,
                enabled = current?.tempEditables?.let { it.isEmpty() || id in it } != false,
                onClick = { viewModel.changeTemperature(context, id, label, temperature, current?.tempMaxs?.get(id)) },
            )
        }
    }
}

class ChangeTemperatureViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = ChangeTemperatureViewModelCore(instanceId)
    /**
     * The passive current-message flow starts as null until the first message arrives.
     */
    val current = SharedBaseInjector.get().printerEngineProvider.passiveCurrentMessageFlow("ChangeTemperatureViewModel", instanceId)
        .stateIn(viewModelScope, SharingStarted.whileSubscribedOcto, null)

    /**
     * Asks for the target, from 0 to [max], and for the offset where supported, then sets them.
     */
    suspend fun changeTemperature(context: Context, component: String, label: String, temperature: ComponentTemperature, max: Float?) {
        // A null supportsOffset counts as unsupported.
        val offset = core.supportsOffset == true
        // A null result means the dialog was cancelled, and nothing is sent.
        val values = EnterValueFragment.request(
            EnterValueFragmentArgs(
                resultId = ResultTarget,
                title = context.getString(R.string.widget_temperature___change_x, label),
                selectAll = true,
                hint = context.getString(R.string.widget_temperature___target),
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                value = temperature.target?.format(maxDecimals = 1),
                validator = NumberRangeValidator(0f, max ?: Float.MAX_VALUE, allowEmpty = true),
                hint2 = context.getString(R.string.widget_temperature___offset),
                inputType2 = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED,
                value2 = temperature.offset?.format(maxDecimals = 1),
                validator2 = NumberRangeValidator(-MaxOffset, MaxOffset, allowEmpty = true),
                resultId2 = if (offset) ResultOffset else -1,
            )
        ) ?: return
        // The first value is the target. The offset is null when the result holds only one value.
        core.setTemperature(component = component, target = values[0], offset = values.getOrNull(1))
    }

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        val id = this::class.qualifiedName + "@" + instanceId

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = ChangeTemperatureViewModel(instanceId) as T
    }

    private companion object {
        const val ResultTarget = 0x7e5710
        const val ResultOffset = 0x7e5711
        const val MaxOffset = 50f
    }
}
