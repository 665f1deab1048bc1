/*
 * Describes what a file list screen needs: the printer configuration, the name and path being
 * shown, a loading state that yields a FileObject, flags that gate printing, instance switching
 * and a thumbnail notice, and actions to reload, pick an instance, start a print and dismiss that
 * notice.
 */
package de.norlevo.baseui.compose.screens.filelist

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.PrintStartSettings
import de.norlevo.octoapp.viewmodels.helper.startprint.StartPrintHelper

interface FileListController {
    val config: PrinterConfigurationV3
    val objectName: String
    val path: String
    val state: FlowState<out FileObject>
    val canStartPrint: Boolean
    val canSwitchInstance: Boolean
    val informAboutThumbnails: Boolean

    val isFolder: Boolean
    suspend fun reload()
    fun showInstancePicker()
    suspend fun startPrint(
        materialConfirmed: Boolean,
        timelapseConfirmed: Boolean,
        printStartSettings: PrintStartSettings,
    ): StartPrintHelper.Result

    fun dismissThumbnailInformation()
}
