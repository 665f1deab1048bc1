package de.norlevo.baseui.compose.screens.filelist

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoErrorDisplay
import de.norlevo.baseui.compose.framework.helpers.asAnnotatedString
import de.norlevo.baseui.compose.framework.locals.LocalNestedScrollConnection
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.engine.models.files.FileObject

/**
 * The folder's children, folders first, each as a [FileListItem]; a hint on thumbnails above them
 * while [informAboutThumbnails]. The last item keeps the space of the file actions bar, so the bar
 * never covers a file.
 */
@Composable
fun FileListContent(
    informAboutThumbnails: Boolean,
    dismissThumbnailInformation: () -> Unit,
    folder: FileObject.Folder,
    onRetry: suspend () -> Unit,
) = LazyColumn(
    modifier = Modifier
        .fillMaxSize()
        .nestedScroll(LocalNestedScrollConnection.current)
        .testTag("file-list:items"),
) {
    if (informAboutThumbnails) {
        item(key = "thumbnails") {
            OctoErrorDisplay(
                title = stringResource(R.string.file_manager___thumbnail_info___title).asAnnotatedString(),
                text = stringResource(R.string.file_manager___thumbnail_info___text).asAnnotatedString(),
                modifier = Modifier.padding(OctoAppTheme.dimens.margin2),
                actionButtonLabel = stringResource(R.string.file_manager___thumbnail_info___dismiss),
                onActionButtonTapped = dismissThumbnailInformation,
            )
        }
    }
    items(
        items = folder.children.orEmpty().sortedWith(compareBy<FileObject> { it !is FileObject.Folder }.thenBy { it.display.lowercase() }),
        key = { it.path },
    ) { file ->
        FileListItem(modifier = Modifier.testTag("file:${file.path}"), file = file)
    }
    // Shows the action bar with no per-item data, invisible, as a placeholder at the end
    item(key = "actions-placeholder") {
        FileActionsBar(
            placeholder = true,
        )
    }
}
