/*
 * Hosts the controls screen and serves as the bottom bar's state, forwarding each bar action to
 * the activity-scoped view model or opening a menu. The compose content collects the view model's
 * current message once and passes it to the status line, the list and the bottom bar, so all three
 * draw from the same snapshot. The list picks a saved order by printer state and renders each
 * visible control type in that order. It then appends power devices, print confidence and save
 * config, which are outside the saved order.
 */
package de.norlevo.baseui.common.controls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.activityViewModels
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.controls.announcement.AnnouncementControls
import de.norlevo.baseui.compose.controls.extrude.ExtrudeControls
import de.norlevo.baseui.compose.controls.movetool.MoveToolControls
import de.norlevo.baseui.compose.controls.movetool.rememberMoveToolControlsState
import de.norlevo.baseui.compose.controls.multitool.MultiToolControls
import de.norlevo.baseui.compose.controls.multitool.rememberMultiToolControlState
import de.norlevo.baseui.compose.controls.cancelobject.CancelObjectControls
import de.norlevo.baseui.compose.controls.gcodepreview.GcodePreviewControls
import de.norlevo.baseui.compose.controls.powerdevices.PowerDeviceControls
import de.norlevo.baseui.compose.controls.powerdevices.rememberPowerDeviceControlsState
import de.norlevo.baseui.compose.controls.plugins.KlipperConsoleErrors
import de.norlevo.baseui.compose.controls.plugins.OctolapseSupport
import de.norlevo.baseui.compose.controls.printconfidence.PrintConfidenceControls
import de.norlevo.baseui.compose.controls.printconfidence.rememberPrintConfidenceState
import de.norlevo.baseui.compose.controls.quickprint.QuickPrintControls
import de.norlevo.baseui.compose.controls.progress.ProgressControls
import de.norlevo.baseui.compose.controls.quickaccess.QuickAccessControls
import de.norlevo.baseui.compose.controls.saveconfig.SaveConfigControls
import de.norlevo.baseui.compose.controls.sendgcode.SendGcodeControls
import de.norlevo.baseui.compose.controls.temperature.ControlTemperatureControls
import de.norlevo.baseui.compose.controls.tune.TuneControls
import de.norlevo.baseui.compose.controls.webcam.WebcamControls
import de.norlevo.baseui.compose.framework.helpers.ComposeContent
import de.norlevo.baseui.compose.framework.helpers.collectAsStateWhileActive
import de.norlevo.baseui.compose.menu.DefaultAndroidMenuHost
import de.norlevo.baseui.compose.screens.ComposeScreenFragment
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.data.models.ControlType
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.menu.main.MainMenu
import de.norlevo.octoapp.menu.main.printer.TemperaturePresetsMenu

/**
 * The controls of the active printer: the connection banner, its state, the list of controls, and
 * the bottom bar with the print actions; Octolapse and Klipper's console errors in dialogs over them.
 */
class ControlsFragment : ComposeScreenFragment(), ControlsBottomBarState {

    // The compose content asks the activity for it too (viewModel() in OctoAppTheme)
    private val viewModel by activityViewModels<ControlsScreenViewModel>()
    /**
     * The two getters below read the preferences on every access, so a change takes effect the
     * next time the bar reads them.
     */
    private val preferences = SharedBaseInjector.get().preferences
    override val swipeConfirmations get() = preferences.swipeConfirmations
    override val emergencyStopShown get() = preferences.emergencyStopInBottomBar

    /**
     * Each menu action builds a new menu host for this fragment instead of keeping one.
     */
    override fun showMainMenu() = DefaultAndroidMenuHost(this).pushMenu(MainMenu())

    override fun cancelPrint() = viewModel.cancelPrint()

    override fun startPrinting() {
        // Reads the current job's file when called. With no status, no job or no file, nothing
        // starts, even if the button was shown earlier.
        viewModel.current.value?.job?.file?.let(viewModel::startPrinting)
    }

    override fun togglePausePrint() = viewModel.togglePausePrint()

    override fun emergencyStop() = viewModel.emergencyStop()

    override fun showTemperaturePresets() {
        // Without an active printer the presets menu is not opened, because the menu needs that
        // printer's id.
        SharedBaseInjector.get().printerEngineProvider.activeInstanceId?.let { DefaultAndroidMenuHost(this).pushMenu(TemperaturePresetsMenu(it)) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeContent(this, null, composeInsets) {
            // Starts as null, so until the first status arrives the status line shows the waiting
            // text and the list uses the connect order.
            val current by viewModel.current.collectAsStateWhileActive(null)
            ControlsScreen(state = rememberControlsScreenState()) {
                Box(Modifier.fillMaxSize()) {
                    // The status and the list scroll together, while the bottom bar is drawn over
                    // them at the bottom of the box.
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        ControlsStatus(current)
                        ControlsList(current)
                    }
                    Box(Modifier.align(Alignment.BottomCenter)) {
                        ControlsBottomBar(this@ControlsFragment, current)
                    }
                }
            }
            OctolapseSupport()
            KlipperConsoleErrors()
        }
}

/**
 * The controls in the order of the saved list for the printer's state; hidden ones are left out,
 * and each control hides itself while it has nothing to show.
 */
@Composable
private fun ControlsList(current: Message.Current?) {
    val flags = current?.state?.flags
    // Printing is checked before operational, so a printing printer always gets "print". With no
    // status or flags, the id is "connect".
    val listId = when {
        flags?.isPrinting() == true -> "print"
        flags?.operational == true -> "prepare"
        else -> "connect"
    }
    // The saved order is loaded again only when the list id changes, not on every status update.
    val preferences = remember(listId) { SharedBaseInjector.get().controlsPreferencesRepository.getWidgetOrder(listId) }
    // The app has no edit mode: controls show as in their previews
    val editState = EditState.forPreview
    // `prepare` receives every control type. Only the entries mapped to false (not hidden) are
    // kept, in the returned map's order.
    preferences.prepare(ControlType.entries).filterValues { hidden -> !hidden }.keys.forEach { type ->
        key(type) {
            // Types without a case here render nothing.
            when (type) {
                ControlType.MoveToolWidget -> MoveToolControls(editState, rememberMoveToolControlsState())
                // The extrude entry shows the tool switcher before the extrude controls.
                ControlType.ExtrudeWidget -> { MultiToolControls(rememberMultiToolControlState(), editState); ExtrudeControls(editState) }
                ControlType.GcodePreviewWidget -> GcodePreviewControls(editState)
                ControlType.CancelObject -> CancelObjectControls(editState)
                ControlType.QuickPrint -> QuickPrintControls(editState)
                ControlType.ControlTemperatureWidget -> ControlTemperatureControls(editState)
                ControlType.ProgressWidget -> ProgressControls(editState)
                ControlType.TuneWidget -> TuneControls(editState)
                ControlType.SendGcodeWidget -> SendGcodeControls(editState)
                ControlType.QuickAccessWidget -> QuickAccessControls(editState)
                ControlType.WebcamWidget -> WebcamControls(editState)
                ControlType.AnnouncementWidget -> AnnouncementControls(editState)
                else -> Unit
            }
        }
    }
    // These three always follow the ordered list, whatever the saved order or hidden flags say.
    PowerDeviceControls(rememberPowerDeviceControlsState(), editState)
    PrintConfidenceControls(rememberPrintConfidenceState(), editState)
    SaveConfigControls(editState)
}

/**
 * Shows the current message's state text, or the waiting text while there is none.
 */
@Composable
private fun ControlsStatus(current: Message.Current?) = Text(
    text = current?.state?.text ?: stringResource(R.string.controls___waiting_for_status),
    style = OctoAppTheme.typography.title,
    modifier = Modifier.padding(OctoAppTheme.dimens.margin2).testTag("controls-status"),
)
