package de.norlevo.baseui.compose.screens.filelist

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.viewmodels.FileActionsViewModelCore

/**
 * Copy, cut and paste of files across the folders the file manager shows, also of other printers:
 * [activePath] is the folder shown (null on a file), the paste target. [sourceConfig] is the
 * printer a file was copied from, [destinationConfig] the printer of the active path.
 */
interface FileActionsController {
    var activePath: Path?
    val state: FileActionsViewModelCore.State
    val sourceConfig: PrinterConfigurationV3?
    val destinationConfig: PrinterConfigurationV3?

    fun copy(instanceId: String, path: String, display: String)
    fun cut(instanceId: String, path: String, display: String)
    fun paste()
    fun cancel()

    data class Path(val instanceId: String, val path: String)
}
