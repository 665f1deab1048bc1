/*
 * Exposes the shared core's copy, cut, paste and cancel actions and its state to the Android UI,
 * forwarding each call unchanged.
 */
package de.norlevo.baseui.compose.screens.filelist

import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.viewmodels.FileActionsViewModelCore

import kotlinx.coroutines.flow.StateFlow

class FileActionsViewModel : ViewModelWithCore() {

    /**
     * The state property below reads this during construction, so the core is created along with
     * the view model.
     */
    override val core by lazy { FileActionsViewModelCore() }
    val state: StateFlow<FileActionsViewModelCore.State> = core.state

    fun copy(instanceId: String, path: String, display: String) = core.copy(instanceId = instanceId, path = path, display = display)
    fun cut(instanceId: String, path: String, display: String) = core.cut(instanceId = instanceId, path = path, display = display)
    fun paste(instanceId: String, path: String) = core.paste(instanceId, path)
    fun cancel() = core.cancel()

}
