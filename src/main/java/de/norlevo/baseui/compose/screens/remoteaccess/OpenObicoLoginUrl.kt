/*
 * Asks the user for one server URL, asks the controller for a login URL for it, and opens that in
 * an external viewer. Nothing opens if the dialog is dismissed, the input cannot be parsed, or the
 * controller returns null.
 */
package de.norlevo.baseui.compose.screens.remoteaccess

import android.net.Uri
import de.norlevo.baseui.compose.framework.components.EnterValueDialogInputConfig
import de.norlevo.baseui.compose.framework.components.EnterValueProvider
import de.norlevo.baseui.ext.open
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.utils.urlFromStringInput
import de.norlevo.octoapp.menu.InputMenuItem

suspend fun EnterValueProvider.openObicoLoginUrl(
    title: String,
    confirm: String,
    hint: String,
    error: String,
    controller: ConfigureObicoViewController,
) {
    // The validator returns the error text for input that does not parse as an OctoPrint URL and
    // null to accept it; the dialog starts empty with a URL keyboard.
    requestEnterValues(
        title,
        confirm,
        listOf(
            EnterValueDialogInputConfig(
                "",
                hint,
                { if (urlFromStringInput(it, BackendType.OctoPrint) == null) error else null },
                "",
                InputMenuItem.KeyboardType.Url
            )
        )
    )?.first()?.let {
        // The dialog hands back the raw string, so it is parsed again to get the URL value.
        urlFromStringInput(it, BackendType.OctoPrint)
    }?.let {
        controller.getLoginUrl(it)?.let { uri ->
            Uri.parse(uri).open()
        }
    }
}
