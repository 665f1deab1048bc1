/*
 * Shows two items for the folder at path: an input that creates a subfolder and an upload item
 * that opens the system picker. Both hand their work to use cases from the shared injector,
 * together with the printer's instanceId. The upload item uses the menu's bottomTextFlow for its
 * errors. It clears the text before each upload and writes the composed error message there on
 * failure. A successful upload closes the menu.
 */
package de.norlevo.octoapp.menu.files

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import de.norlevo.baseui.OctoActivity
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.ext.composeErrorMessage
import de.norlevo.octoapp.base.usecase.CreateFolderUseCase
import de.norlevo.octoapp.base.usecase.UploadFileUseCase
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * Adds to the folder at [path]: a new folder, or a file picked with the system's document picker
 * and uploaded. A file the printer can't take is refused with the reason, shown below the items.
 */
@Parcelize
class AddItemMenu(
    private val instanceId: String,
    private val path: String,
) : SimpleMenu {
    override val id get() = "add-item"
    override val title get() = getString("file_manager___file_list___add")

    /**
     * Not written to the parcel, so a restored menu starts with no error text.
     */
    @IgnoredOnParcel
    override val bottomTextFlow = MutableStateFlow<String?>(null)

    override suspend fun getMenuItems(): List<MenuItem> = listOf(
        NewFolderItem(instanceId = instanceId, path = path),
        UploadItem(instanceId = instanceId, path = path, error = bottomTextFlow),
    )

    private class NewFolderItem(private val instanceId: String, private val path: String) : InputMenuItem {
        override val itemId = "new-folder"
        override var groupId = ""
        override val order = 1
        override val style = MenuItemStyle.Printer
        override val icon = MenuIcon.Label
        override val title get() = getString("file_manager___add_item___new_folder")
        override val canBePinned = false
        override val currentValue = flowOf("")
        override val inputHint get() = getString("file_manager___add_item___folder_name")

        // Returns the error text for blank names and for any name containing a slash, e.g. "a/b".
        // Null accepts the input.
        override suspend fun onValidateInput(input: String, inputAsNumber: Float?) =
            getString("file_manager___add_item___folder_name_invalid").takeIf { input.isBlank() || "/" in input }

        // The name is trimmed, so " parts " creates "parts". The menu closes once execute returns.
        // An exception from the use case is not caught here and leaves the menu open.
        override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) {
            SharedBaseInjector.get().createFolderUseCase().execute(
                CreateFolderUseCase.Params(parent = FileObject.Folder(path = path), name = input.trim(), instanceId = instanceId)
            )
            menuHost.closeMenu()
        }
    }

    private class UploadItem(private val instanceId: String, private val path: String, private val error: MutableStateFlow<String?>) : MenuItem {
        override val itemId = "upload"
        override var groupId = ""
        override val order = 2
        override val style = MenuItemStyle.Printer
        override val icon = MenuIcon.Send
        override val title get() = getString("file_manager___file_list___upload_file")
        override val canBePinned = false

        override suspend fun onClicked(host: MenuHost?) {
            // With no current activity, or when the picker returns no file, the click ends without
            // touching the error text.
            val activity = OctoActivity.current.get() ?: return
            val picked = pickDocument(activity) ?: return
            // Clears an earlier failure before the next attempt.
            error.value = null
            try {
                SharedBaseInjector.get().uploadFileUseCase().execute(
                    UploadFileUseCase.Params(localPath = picked.toString(), parent = FileObject.Folder(path = path), instanceId = instanceId, progressUpdate = {})
                )
                host?.closeMenu()
            } catch (e: Exception) {
                // The error becomes the bottom text and the menu stays open for another try.
                error.value = e.composeErrorMessage().toString()
            }
        }

        /**
         * Turns the result callback into a suspend call. It registers a launcher under the key
         * "upload-file", launches the picker for any MIME type and resumes with the picked Uri. It
         * resumes with null when the user picks nothing.
         */
        private suspend fun pickDocument(activity: OctoActivity): Uri? = suspendCancellableCoroutine { continuation ->
            var launcher: ActivityResultLauncher<Array<String>>? = null
            launcher = activity.activityResultRegistry.register("upload-file", ActivityResultContracts.OpenDocument()) { uri ->
                launcher?.unregister()
                continuation.resume(uri)
            }
            launcher.launch(arrayOf("*/*"))
            // If the waiting coroutine is cancelled before a result arrives, the launcher is
            // unregistered as well.
            continuation.invokeOnCancellation { launcher.unregister() }
        }
    }
}
