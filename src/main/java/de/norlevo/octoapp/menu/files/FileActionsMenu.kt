/*
 * Lists up to four items for one file or folder. The chosen action goes back to whoever opened the
 * menu as the string passed to closeMenu. Copy and cut close at once with a fixed string, and
 * share first downloads the file and closes with a prefixed local path. Delete runs after
 * confirmation and closes with no result. The companion functions decode these strings, so a
 * caller tests a result with isCopy, isCut or getSharePath.
 */
package de.norlevo.octoapp.menu.files

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.DeleteFileUseCase
import de.norlevo.octoapp.base.usecase.DownloadFileUseCase
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.menu.ConfirmedMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.sharedcommon.ext.formatAsFileSize
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize

/**
 * What can be done with one file or folder: copy or cut it (pasted by the file actions), delete it,
 * or download a file to share it. The menu closes with the action, see [isCopy], [isCut] and
 * [getSharePath].
 */
@Parcelize
class FileActionsMenu(
    private val instanceId: String,
    private val fileName: String,
    private val sizeInBytes: Long?,
    private val path: String,
    private val isFolder: Boolean,
) : SimpleMenu {
    override val id get() = "file-actions"
    override val title get() = fileName
    /**
     * Null when sizeInBytes is null, so no size text is shown.
     */
    override val subtitle get() = sizeInBytes?.formatAsFileSize()

    /**
     * listOfNotNull drops the share item for folders, so a folder gets three items and a file
     * four.
     */
    override suspend fun getMenuItems(): List<MenuItem> = listOfNotNull(
        ResultItem(itemId = "copy", order = 1, icon = MenuIcon.ActionGeneric, title = getString("file_manager___file_menu___copy"), result = CopyResult),
        ResultItem(itemId = "cut", order = 2, icon = MenuIcon.Move, title = getString("file_manager___file_menu___cut"), result = CutResult),
        DownloadAndShareItem(instanceId = instanceId, path = path).takeUnless { isFolder },
        DeleteItem(instanceId = instanceId, path = path, name = fileName, isFolder = isFolder),
    )

    /**
     * One class serves both copy and cut; only id, order, icon, title and the result string
     * differ.
     */
    private class ResultItem(
        override val itemId: String,
        override val order: Int,
        override val icon: MenuIcon,
        override val title: String,
        private val result: String,
    ) : MenuItem {
        override var groupId = ""
        override val style = MenuItemStyle.Printer
        override val canBePinned = false

        override suspend fun onClicked(host: MenuHost?) {
            host?.closeMenu(result)
        }
    }

    private class DownloadAndShareItem(private val instanceId: String, private val path: String) : MenuItem {
        override val itemId = "share"
        override var groupId = ""
        override val order = 3
        override val style = MenuItemStyle.Printer
        override val icon = MenuIcon.Send
        override val title get() = getString("file_manager___file_menu___download_and_share")
        override val canBePinned = false

        /**
         * The menu stays open until the download has finished. It then closes with "share:" plus
         * the local path, which getSharePath strips off again. An exception from the download is
         * not caught here.
         */
        override suspend fun onClicked(host: MenuHost?) {
            val download = SharedBaseInjector.get().downloadFileUseCase().execute(
                DownloadFileUseCase.Params(file = FileObject.File(path = path), instanceId = instanceId)
            )
            host?.closeMenu(SharePrefix + download.localFilePath)
        }
    }

    private class DeleteItem(private val instanceId: String, private val path: String, name: String, private val isFolder: Boolean) : ConfirmedMenuItem {
        override val itemId = "delete"
        override var groupId = ""
        override val order = 4
        override val style = MenuItemStyle.Printer
        override val icon = MenuIcon.Delete
        override val title get() = getString("file_manager___file_menu___delete")
        override val canBePinned = false
        override val confirmationMessage = getString("file_manager___file_menu___delete_confirmation", name)
        override val confirmationPositiveAction get() = getString("file_manager___file_menu___delete")

        // The confirmation dialog that runs this goes away as it starts: the deletion is not cut short with it
        override suspend fun onClicked(host: MenuHost?) {
            withContext(NonCancellable) {
                // The object type follows isFolder: the path is deleted as a FileObject.Folder for
                // folders and as a FileObject.File otherwise.
                SharedBaseInjector.get().deleteFileUseCase().execute(
                    DeleteFileUseCase.Params(file = if (isFolder) FileObject.Folder(path = path) else FileObject.File(path = path), instanceId = instanceId)
                )
                host?.closeMenu()
            }
        }
    }

    /**
     * Results are plain strings so they can pass through closeMenu. For example,
     * "share:/cache/a.gcode" is neither copy nor cut, and getSharePath returns "/cache/a.gcode".
     */
    companion object {
        private const val CopyResult = "copy"
        private const val CutResult = "cut"
        private const val SharePrefix = "share:"

        /**
         * Exact match, so a share result such as "share:copy" is never taken for a copy.
         */
        fun isCopy(result: String) = result == CopyResult
        fun isCut(result: String) = result == CutResult

        /**
         * The local path of the file downloaded to be shared, or null for another result.
         */
        fun getSharePath(result: String) = result.takeIf { it.startsWith(SharePrefix) }?.removePrefix(SharePrefix)
    }
}
