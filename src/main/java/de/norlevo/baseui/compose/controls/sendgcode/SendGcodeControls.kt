/*
 * Lists the printer's macros under their group labels, buttons for G-code sent before, and buttons
 * to type new G-code or open the terminal. A macro without inputs runs at once. A macro with
 * inputs is stored in selectedMacro, and the ExecuteMacroMenu sheet collects its values before the
 * core executes it. Typed G-code goes through EnterValueFragment in the view model and then to the
 * core's send, which the shortcut buttons also call. The view model turns the core's shortcut and
 * macro-group flows into StateFlows that start empty.
 */
package de.norlevo.baseui.compose.controls.sendgcode

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.findNavController
import de.norlevo.baseui.R
import de.norlevo.baseui.common.enter_value.EnterValueFragment
import de.norlevo.baseui.common.enter_value.EnterValueFragmentArgs
import de.norlevo.baseui.common.enter_value.NotEmptyValidator
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.helpers.rememberMenuSheetState
import de.norlevo.baseui.compose.framework.layout.AnimatedFlowRow
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.databinding.SendGcodeButtonBinding
import de.norlevo.baseui.compose.controls.ControlsErrorDialog
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.engine.models.macro.Macro
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.menu.controls.ExecuteMacroMenu
import de.norlevo.octoapp.viewmodels.SendGcodeControlsViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * A button per macro of the printer, by group, per G-code sent before and one to type another.
 * Hidden where the printer takes no G-code.
 */
@Composable
fun SendGcodeControls(editState: EditState) {
    val printer = LocalOctoPrint.current
    // A missing systemInfo, missing capabilities or a missing SendGcode capability all make this
    // false, and the whole card is skipped.
    if (printer.systemInfo?.capabilities?.contains(SystemInfo.Capability.SendGcode) != true) return
    val factory = SendGcodeControlsViewModel.Factory(printer.id)
    // The view model is keyed by the factory id, so each printer has its own.
    val viewModel = viewModel<SendGcodeControlsViewModel>(key = factory.id, factory = factory)
    val shortcuts by viewModel.shortcuts.collectAsState()
    val context = LocalContext.current
    val view = LocalView.current
    // The shortcut buttons are plain Views whose click listeners are not suspending, so sending is
    // launched in this composition-bound scope.
    val scope = rememberCoroutineScope()
    // Placed before any content so that core errors show regardless of what is listed.
    ControlsErrorDialog(viewModel.core.errors)

    val macroGroups by viewModel.macroGroups.collectAsState()
    // A macro with inputs asks for them in its menu first; the menu closes with their values
    val selectedMacro = remember { mutableStateOf<Macro?>(null) }
    // The callback runs only when both a macro is selected and the result unwraps to inputs. A
    // dismissed menu or an empty selection does nothing.
    val macroMenu = rememberMenuSheetState(
        onSelectCallback = { result ->
            val macro = selectedMacro.value
            val inputs = ExecuteMacroMenu.unwrapResult(result)
            if (macro != null && inputs != null) viewModel.core.execute(macro, inputs)
        },
        menuBuilder = { ExecuteMacroMenu(printer.id, requireNotNull(selectedMacro.value).id) },
    )

    ControlsScaffold(title = stringResource(R.string.widget_gcode_send___title), editState = editState, testTag = "send-gcode-controls") {
        // Each entry destructures into a label and its macros. Every group gets a label line
        // followed by a flowing row of buttons.
        macroGroups.forEach { (label, macros) ->
            Text(text = label, style = OctoAppTheme.typography.label)
            AnimatedFlowRow(mainAxisSpacing = OctoAppTheme.dimens.margin1, crossAxisSpacing = OctoAppTheme.dimens.margin1) {
                macros.forEach { macro ->
                    item(key = macro.id) {
                        OctoButton(text = macro.name, modifier = Modifier.testTag("send-gcode-macro:${macro.id}"), type = OctoButtonType.Secondary, small = true) {
                            // Macros without inputs skip the menu and are executed with an empty
                            // input map.
                            if (macro.inputs.isEmpty()) {
                                viewModel.core.execute(macro, emptyMap())
                            } else {
                                // The macro must be set before show, because menuBuilder calls
                                // requireNotNull on it and would throw otherwise.
                                selectedMacro.value = macro
                                macroMenu.show()
                            }
                        }
                    }
                }
            }
        }
        AnimatedFlowRow(mainAxisSpacing = OctoAppTheme.dimens.margin1, crossAxisSpacing = OctoAppTheme.dimens.margin1) {
            shortcuts.forEach { shortcut ->
                item(key = shortcut.command) {
                    // The button comes from a View binding, not from OctoButton. The factory
                    // inflates it once, and update refreshes it on each recomposition.
                    AndroidView(
                        factory = { SendGcodeButtonBinding.inflate(LayoutInflater.from(it)).root },
                        update = { button ->
                            button.text = shortcut.command.lines().joinToString(" | ")
                            button.setOnClickListener { scope.launch { viewModel.core.send(shortcut.command) } }
                        },
                    )
                }
            }
            // Fixed keys keep the two trailing buttons apart from the keyed shortcuts in the same
            // row.
            item(key = OtherKey) {
                OctoButton(
                    text = stringResource(R.string.widget_gcode_send___other),
                    modifier = Modifier.testTag("send-gcode-other"),
                    type = OctoButtonType.Secondary,
                    small = true,
                    onClick = { viewModel.sendOther(context) },
                )
            }
            item(key = TerminalKey) {
                OctoButton(
                    text = stringResource(R.string.widget_gcode_send___terminal),
                    modifier = Modifier.testTag("send-gcode-terminal"),
                    type = OctoButtonType.Secondary,
                    small = true,
                    onClick = { view.findNavController().navigate(R.id.terminalFragment) },
                )
            }
        }
    }
}

class SendGcodeControlsViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = SendGcodeControlsViewModelCore(instanceId)
    /**
     * Both flows start as empty lists, so no macro or shortcut buttons appear before the core
     * emits.
     */
    val shortcuts = core.shortcuts.stateIn(viewModelScope, SharingStarted.whileSubscribedOcto, emptyList())
    val macroGroups = core.macroGroups.stateIn(viewModelScope, SharingStarted.whileSubscribedOcto, emptyList())

    /**
     * Asks for G-code, one command a line, and sends it.
     */
    suspend fun sendOther(context: Context) {
        // The dialog has a single field, so single() takes its only value. A null result means the
        // dialog was cancelled, and the function returns without sending.
        val command = EnterValueFragment.request(
            EnterValueFragmentArgs(
                resultId = ResultCommand,
                title = context.getString(R.string.widget_gcode_send___title),
                action = context.getString(R.string.widget_gcode_send___send),
                hint = context.getString(R.string.widget_gcode_send___hint),
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                maxLines = 10,
                validator = NotEmptyValidator(),
            )
        )?.single() ?: return
        // The whole text, line breaks included, goes to the core as one command.
        core.send(command)
    }

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        val id = this::class.qualifiedName + "@" + instanceId

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = SendGcodeControlsViewModel(instanceId) as T
    }

    private companion object {
        /**
         * This result id differs from the ids the temperature and tune dialogs use.
         */
        const val ResultCommand = 0x7e5720
    }
}

private const val OtherKey = "send-gcode-other"
private const val TerminalKey = "send-gcode-terminal"
