/*
 * Renders one file or folder row in a file list and wires up its interactions. A tap navigates to
 * the file manager at the entry's path. A long press opens an action menu sheet, whose selection
 * can share a file, or copy or cut it through the file actions controller taken from composition
 * locals. The thumbnail size and variant come from the screen width, and a small badge reflects
 * whether the file's last print succeeded or failed.
 */
package de.norlevo.baseui.compose.screens.filelist

import android.content.res.Configuration
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoListItem
import de.norlevo.baseui.compose.framework.components.OctoPicassoImage
import de.norlevo.baseui.compose.framework.helpers.rememberMenuSheetState
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.LocalNavController
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.base.di.BaseInjector
import de.norlevo.octoapp.base.usecase.ShareFileUseCase
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.menu.files.FileActionsMenu
import de.norlevo.octoapp.sharedcommon.ext.format
import de.norlevo.octoapp.sharedcommon.ext.formatAsFileSize
import java.io.File

/**
 * The same file reference drives the row's title, detail, thumbnail, badge and menu. Folders get a
 * folder fallback icon and no detail text.
 */
@Composable
fun FileListItem(
    modifier: Modifier = Modifier,
    file: FileReference,
) {
    val navController = LocalNavController.current
    val instanceId = LocalOctoPrint.current.id
    val context = LocalContext.current
    val fileActionsController = LocalFileActionsController.current
    // A null action id makes the callback return with no effect. The share, copy and cut checks
    // are independent `if`s rather than an else chain, so an id matching more than one of them
    // triggers each matching action in turn.
    val menuSheetState = rememberMenuSheetState(
        onSelectCallback = { actionId ->
            if (actionId == null) return@rememberMenuSheetState

            FileActionsMenu.getSharePath(actionId)?.let { path ->
                BaseInjector.get().shareFileUseCase().execute(ShareFileUseCase.Params(context = context, file = File(path)))
            }
            if (FileActionsMenu.isCopy(actionId)) {
                // Copy and cut record the instance id, path and display name together, so the
                // controller knows which instance the path belongs to.
                fileActionsController.copy(
                    instanceId = instanceId,
                    path = file.path,
                    display = file.display
                )
            }
            if (FileActionsMenu.isCut(actionId)) {
                fileActionsController.cut(
                    instanceId = instanceId,
                    path = file.path,
                    display = file.display
                )
            }
        },
        menuBuilder = {
            FileActionsMenu(
                instanceId = instanceId,
                fileName = file.display,
                sizeInBytes = (file as? FileObject)?.size,
                path = file.path,
                isFolder = file is FileReference.Folder
            )
        }
    )

    // Clicking builds a file manager URI from the same instance, path, name and folder flag as the
    // menu. Only its encoded path and query are passed to the navigator.
    OctoListItem(
        modifier = modifier,
        onClick = {
            navController().navigate(
                UriLibrary.getFileManagerUri(
                    instanceId = instanceId,
                    startAtPath = file.path,
                    fileName = file.display,
                    isFolder = file is FileReference.Folder,
                ).encodedPathAndQuery
            )
        },
        onLongClick = {
            menuSheetState.show()
        },
        title = {
            Text(
                text = file.display,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        },
        detail = {
            if (file is FileObject.File) {
                // Date and size fill the two slots of the string resource. A null size becomes an
                // empty string, so the second slot is blank rather than failing.
                Text(text = stringResource(R.string.x_y, file.date.format(), file.size?.formatAsFileSize() ?: ""))
            }
        },
        thumbnail = {
            OctoPicassoImage(
                modifier = Modifier.size(if (isLargeThumbnails()) 100.dp else 64.dp),
                fallback = if (file is FileReference.Folder) R.drawable.ic_round_folder_24 else R.drawable.ic_round_print_24,
                path = (if (file is FileReference.File) if (isLargeThumbnails()) file.mediumThumbnail else file.smallThumbnail else null)?.path
            )
        },
        thumbnailBadge = if (file is FileObject.File) {
            // A null prints value leaves `last` null, which falls through to no badge.
            val last = file.prints?.last
            when {
                // A last print with success true shows a check icon, and false shows a close icon.
                // A null success on an existing last print also gives no badge.
                last?.success == true -> {
                    {
                        Icon(painterResource(R.drawable.ic_round_check_24), null, modifier = Modifier.size(16.dp))
                    }
                }

                last?.success == false -> {
                    {
                        Icon(painterResource(R.drawable.ic_round_close_24), null, modifier = Modifier.size(16.dp))
                    }
                }

                else -> null
            }
        } else {
            // Folders and references that are not `FileObject.File` never get a badge.
            null
        }
    )
}

// Large thumbnails on wide screens: above 840dp in landscape, above 600dp otherwise
@Composable
private fun isLargeThumbnails() = if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    LocalConfiguration.current.screenWidthDp > 840
} else {
    // The comparison is strict. A 700dp-wide portrait screen gives 100dp thumbnails with the
    // medium thumbnail, while exactly 600dp in portrait gives 64dp with the small one.
    LocalConfiguration.current.screenWidthDp > 600
}
