/*
 * A row of small secondary buttons above a folder's list. The printer id comes from LocalOctoPrint
 * and the folder from controller.path, and both feed the search route and the add-item menu sheet.
 * The switch-printer button exists only while controller.canSwitchInstance is true and hands its
 * click to controller.showInstancePicker.
 */
package de.norlevo.baseui.compose.screens.filelist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.helpers.rememberMenuSheetState
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.LocalNavController
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.menu.files.AddItemMenu

/**
 * Above a folder: search the printer's files, add a folder or upload a file here, and, where
 * allowed, switch to another printer's files.
 */
@Composable
fun FileListOptions(
    controller: FileListController,
    modifier: Modifier = Modifier,
) {
    // Read from the composition local, so this must be composed inside the provider that
    // FileListFragmentContent sets up for the instance.
    val instanceId = LocalOctoPrint.current.id
    val navController = LocalNavController.current
    // The builder lambda is remembered per instanceId and path, so a new AddItemMenu builder,
    // aimed at the new folder, is made only when one of them changes.
    val addItemMenu = rememberMenuSheetState(
        menuBuilder = remember(instanceId, controller.path) {
            { AddItemMenu(instanceId = instanceId, path = controller.path) }
        }
    )

    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)) {
        // The search route carries only the instance id, not the folder path, so search always
        // covers the whole printer.
        OctoButton(
            text = stringResource(R.string.file_manager___file_list___search),
            type = OctoButtonType.Secondary,
            small = true,
            modifier = Modifier.testTag("file-list:search"),
            onClick = { navController().navigate("files/$instanceId/search") },
        )
        // A bound reference to show() on the sheet state; the menu itself is built by the
        // remembered builder above.
        OctoButton(
            text = stringResource(R.string.file_manager___file_list___add),
            type = OctoButtonType.Secondary,
            small = true,
            modifier = Modifier.testTag("file-list:add"),
            onClick = addItemMenu::show,
        )
        // Left out of the row entirely, not disabled, when switching is not allowed.
        if (controller.canSwitchInstance) {
            OctoButton(
                text = stringResource(R.string.file_manager___file_list___switch_printer),
                type = OctoButtonType.Secondary,
                small = true,
                modifier = Modifier.testTag("file-list:switch-printer"),
                onClick = controller::showInstancePicker,
            )
        }
    }
}
