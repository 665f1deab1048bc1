/*
 * Provides a controller with fixed state and no-op actions, so file-action UI can render without a
 * view model. Its two printer configurations have different names, letting the cross-printer
 * indicator show both labels.
 */
package de.norlevo.baseui.compose.screens.filelist

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.viewmodels.FileActionsViewModelCore

internal class PreviewFileActionsController(
    override var activePath: FileActionsController.Path?,
    override val state: FileActionsViewModelCore.State,
) : FileActionsController {
    /**
     * Each action returns Unit and leaves state and activePath untouched, so the UI keeps showing
     * the state passed in.
     */
    override fun cut(instanceId: String, path: String, display: String) = Unit
    override fun copy(instanceId: String, path: String, display: String) = Unit
    override fun paste() = Unit
    override fun cancel() = Unit
    /**
     * Ids "a" and "b" differ, so source and destination are distinct configurations; both use an
     * empty URL and API key.
     */
    override val destinationConfig = PrinterConfigurationV3(
        id = "a",
        webUrl = "".toUrl(),
        apiKey = "",
        settings = Settings(appearance = Settings.Appearance(name = "Some printer with really long name"))
    )
    override val sourceConfig = PrinterConfigurationV3(
        id = "b",
        webUrl = "".toUrl(),
        apiKey = "",
        settings = Settings(appearance = Settings.Appearance(name = "Some other printer")),
    )
}
