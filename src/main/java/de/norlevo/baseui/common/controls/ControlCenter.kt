/*
 * Defines the handle that opens and closes the control center, and the composable that lists the
 * saved printers inside it. The list collects every saved instance from the printer config
 * repository, along with the switcher state. Tapping a label makes that printer active. The edit
 * icon and the manage button each push a menu on the Android menu host. After any of these three
 * actions, the control center is dismissed through the local handle; when no handle is provided,
 * nothing closes.
 */
package de.norlevo.baseui.common.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.components.OctoIconButton
import de.norlevo.baseui.compose.menu.LocalAndroidMenuHost
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.controlcenter.EditPrinterMenu
import de.norlevo.octoapp.menu.controlcenter.ManageOctoPrintInstancesMenu
import de.norlevo.octoapp.viewmodels.ControlsInstanceSwitcherViewModelCore

/**
 * The control center beside the controls, brought in by a horizontal swipe.
 */
interface ControlCenter {
    fun show()
    fun dismiss()
}

/**
 * The control center's content: the saved printers, a tap switches to one (quick switch, when
 * [ControlsInstanceSwitcherViewModelCore] shows it), each with its edit menu, and the menu managing
 * them.
 */
@Composable
fun ControlCenter() {
    val repository = SharedBaseInjector.get().printerConfigRepository
    // `remember` keeps the same flow across recompositions, so collection is not restarted. The
    // map starts empty, so no rows show until the repository emits.
    val printers by remember { repository.allInstanceInformationFlow() }.collectAsState(emptyMap())
    // A tap switches printers only with quick switch on and another printer to switch to
    val switcher by remember { ControlsInstanceSwitcherViewModelCore().state }.collectAsState(ControlsInstanceSwitcherViewModelCore.State(shown = false))
    val controlCenter = LocalControlCenter.current
    val menuHost = LocalAndroidMenuHost.current
    Column(verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1), horizontalAlignment = Alignment.CenterHorizontally) {
        // Only the map's values are used, shown in their natural sort order.
        printers.values.sorted().forEach { printer ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = printer.label,
                    style = OctoAppTheme.typography.title,
                    modifier = Modifier
                        .clickable(enabled = switcher.shown) {
                            // The string records where the switch came from. The control center
                            // closes once the change is requested.
                            repository.setActive(printer, "control-center")
                            controlCenter?.dismiss()
                        }
                        .padding(OctoAppTheme.dimens.margin2),
                )
                // The test tag is built from the printer id, so each row's edit button can be
                // found separately.
                OctoIconButton(
                    painter = painterResource(R.drawable.ic_round_edit_24),
                    contentDescription = stringResource(R.string.control_center___edit_printer),
                    modifier = Modifier.testTag("control-center-edit:${printer.id}"),
                ) {
                    // The edit menu is tied to this row's printer by its id.
                    menuHost.pushMenu(EditPrinterMenu(printer.id))
                    controlCenter?.dismiss()
                }
            }
        }
        // Shown even when there are no saved printers.
        OctoButton(
            text = stringResource(R.string.control_center___manage_menu___title),
            modifier = Modifier.testTag("control-center-manage"),
            type = OctoButtonType.Secondary,
            small = true,
        ) {
            menuHost.pushMenu(ManageOctoPrintInstancesMenu())
            controlCenter?.dismiss()
        }
    }
}
