/*
 * Lists the files printed last on the current printer as a card of links. The stateful overload
 * reads the FlowState of a view model for each printer and navigates to the file list with the
 * file and instance id. The stateless overload takes a state and an open callback, and shows links
 * only once the state is Ready. Each link shows the file's name, the result and date of its last
 * print, whether it is the current job, and a thumbnail that falls back to a print icon.
 */
package de.norlevo.baseui.compose.controls.quickprint

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.findNavController
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.components.OctoListItem
import de.norlevo.baseui.compose.framework.components.OctoPicassoImage
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.screens.filelist.FileListFragmentArgs
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.sharedcommon.ext.format
import de.norlevo.octoapp.viewmodels.QuickPrintControlsViewModelCore

/**
 * The files printed last on the printer, to print again: a tap opens the file's details in the
 * file manager.
 */
@Composable
fun QuickPrintControls(editState: EditState) {
    val instanceId = LocalOctoPrint.current.id
    val factory = QuickPrintControlsViewModel.Factory(instanceId)
    val viewModel = viewModel<QuickPrintControlsViewModel>(key = factory.id, factory = factory)
    val state by viewModel.state.collectAsState()
    val view = LocalView.current
    // findNavController looks the controller up from the hosting view. The file and the instance
    // id travel to the file list as FileListFragmentArgs in a bundle.
    QuickPrintControls(
        state = state,
        editState = editState,
        onOpen = { file -> view.findNavController().navigate(R.id.fileListFragment, FileListFragmentArgs(file = file, instanceId = instanceId).toBundle()) },
    )
}

/**
 * Hidden while there is no file to show.
 */
@Composable
fun QuickPrintControls(
    state: FlowState<QuickPrintControlsViewModelCore.State>,
    editState: EditState,
    onOpen: (FileObject.File) -> Unit,
) {
    // Any state other than Ready counts as having no links, so the card stays hidden.
    val links = (state as? FlowState.Ready)?.data?.fileLinks.orEmpty()
    if (links.isEmpty()) return
    ControlsScaffold(title = stringResource(R.string.widget_quick_print___title), editState = editState, testTag = "quick-print") {
        links.forEach { link ->
            FileLink(link = link, onOpen = onOpen)
        }
    }
}

@Composable
private fun FileLink(link: QuickPrintControlsViewModelCore.FileLink, onOpen: (FileObject.File) -> Unit) {
    // prints, or its last entry, may be null, and then the last result is left out. With no result
    // and no current-job mark, the detail line is omitted rather than shown empty; otherwise its
    // parts are joined with " · ".
    val last = link.file.prints?.last
    OctoListItem(
        modifier = Modifier.testTag("quick-print:${link.file.path}"),
        onClick = { onOpen(link.file) },
        title = {
            Text(text = link.file.display, overflow = TextOverflow.Ellipsis, maxLines = 1)
        },
        detail = {
            // The last result, and whether the file is the current job's
            listOfNotNull(
                last?.let {
                    // The success or failure wording is chosen by the last print's result and
                    // filled with its formatted date.
                    stringResource(
                        if (it.success) R.string.file_manager___file_details___last_print_at_x_success else R.string.file_manager___file_details___last_print_at_x_failure,
                        it.date.format(),
                    )
                },
                stringResource(R.string.widget_quick_print___current_job).takeIf { link.isSelected },
            ).takeIf { it.isNotEmpty() }?.let { Text(text = it.joinToString(" · ")) }
        },
        thumbnail = {
            OctoPicassoImage(
                modifier = Modifier.size(48.dp),
                fallback = R.drawable.ic_round_print_24,
                path = link.file.smallThumbnail?.path,
            )
        },
    )
}
