/*
 * Fetches a login URL without a base URL and, if one exists, shows a confirmation dialog; the URI
 * opens only when its positive button is tapped.
 */
package de.norlevo.baseui.compose.screens.remoteaccess

import android.net.Uri
import de.norlevo.baseui.OctoActivity
import de.norlevo.baseui.R
import de.norlevo.baseui.ext.open

suspend fun ConfigureObicoViewController.showObicoLeavingAppDialog(activity: OctoActivity?) {
    // The login URL is requested even when activity is null, in which case no dialog appears.
    getLoginUrl(null)?.let { Uri.parse(it) }?.let { uri ->
        activity?.showDialog(
            OctoActivity.Message.DialogMessage(
                text = { getString(R.string.configure_remote_acces___leaving_app___text, "Obico") },
                title = { getString(R.string.configure_remote_acces___leaving_app___title) },
                positiveButton = { getString(R.string.sign_in___continue) },
                onPositiveButtonClicked = { uri.open() },
            )
        )
    }
}
