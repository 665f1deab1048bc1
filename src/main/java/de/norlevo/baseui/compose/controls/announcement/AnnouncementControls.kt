/*
 * Lists the printer's announcements and handles their buttons. Hiding goes to the view model, and
 * a learn-more link either selects a bottom sheet, is ignored, or is opened as a URI. The selected
 * sheet is kept in composition state as its link string, null while none is shown; dismissing or
 * acting in the sheet sets it back to null. After the notification sheet's permission request, the
 * view model is asked to check the notification state again, whatever the answer.
 */
package de.norlevo.baseui.compose.controls.announcement

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.core.app.ActivityCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.components.OctoBottomSheet
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.theme.LocalOctoActivity
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.screens.companion.CompanionAnnouncementView
import de.norlevo.baseui.compose.screens.notifications.RequestNotificationView
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.ext.open
import de.norlevo.octoapp.viewmodels.Announcement
import de.norlevo.octoapp.viewmodels.AnnouncementControlsViewModelCore.Companion.LinkCompanionInstallSheet
import de.norlevo.octoapp.viewmodels.AnnouncementControlsViewModelCore.Companion.LinkCompanionRunningMenu
import de.norlevo.octoapp.viewmodels.AnnouncementControlsViewModelCore.Companion.LinkCompanionUpdateSheet
import de.norlevo.octoapp.viewmodels.AnnouncementControlsViewModelCore.Companion.LinkNotificationSheet

/**
 * The announcements for the printer: its errors, the companion plugin and notification prompts,
 * news. A learn-more link that names a sheet opens it here; other links are opened.
 */
@Composable
fun AnnouncementControls(@Suppress("UNUSED_PARAMETER") editState: EditState) {
    val instanceId = LocalOctoPrint.current.id
    val factory = AnnouncementControlsViewModel.Factory(instanceId)
    val viewModel = viewModel<AnnouncementControlsViewModel>(key = factory.id, factory = factory)
    // Recomposes with each state the view model emits; hidden announcements are already filtered
    // out of it.
    val state by viewModel.state.collectAsState()
    val activity = LocalOctoActivity.current
    var sheet by remember { mutableStateOf<String?>(null) }
    // The result callback ignores whether the permission was granted; checkNotificationNow runs
    // either way.
    val requestPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { viewModel.checkNotificationNow() }

    // One item per announcement, in the order the state lists them.
    state.announcements.forEach { announcement ->
        AnnouncementItem(
            announcement = announcement,
            onHide = viewModel::hide,
            onLearnMore = { link ->
                when (link) {
                    // These three links select a sheet instead of leaving the app; any other link
                    // is parsed as a URI and opened.
                    LinkCompanionInstallSheet, LinkCompanionUpdateSheet, LinkNotificationSheet -> sheet = link
                    // The menu about a companion plugin that is not running is not part of the app
                    LinkCompanionRunningMenu -> Unit
                    else -> Uri.parse(link).open()
                }
            },
        )
    }

    // Returns early while no sheet is chosen; the announcements above are already emitted, so only
    // the sheet is skipped.
    val shown = sheet ?: return
    OctoBottomSheet(title = null, onDismissRequest = { sheet = null }) {
        // Only the notification sheet is handled here; the install and update links both fall to
        // the companion view below.
        if (shown == LinkNotificationSheet) {
            // Requesting closes the sheet before the permission prompt, and the rationale flag is
            // false whenever there is no activity.
            RequestNotificationView(
                onRequest = {
                    sheet = null
                    requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
                onDismiss = {
                    viewModel.askNotificationPermissionLater()
                    sheet = null
                },
                isRationale = activity?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.POST_NOTIFICATIONS) } == true,
            )
        } else {
            // One view serves both companion sheets; outdated is true only for the update link and
            // false for the install link.
            CompanionAnnouncementView(outdated = shown == LinkCompanionUpdateSheet, onDismiss = { sheet = null })
        }
    }
}

/**
 * One announcement card, red when the announcement asks for red and accent otherwise, with test
 * tags built from its id so each card and its buttons can be found.
 */
@Composable
private fun AnnouncementItem(announcement: Announcement, onHide: (Announcement) -> Unit, onLearnMore: (String) -> Unit) = Column(
    modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = OctoAppTheme.dimens.margin2, vertical = OctoAppTheme.dimens.margin1)
        .background(if (announcement.redColor) OctoAppTheme.colors.red else OctoAppTheme.colors.accent, MaterialTheme.shapes.small)
        .padding(OctoAppTheme.dimens.margin2)
        .testTag("announcement:${announcement.id}"),
    verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
) {
    Text(text = announcement.text, style = OctoAppTheme.typography.base, color = OctoAppTheme.colors.textColoredBackground)
    Row(horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)) {
        // The link is copied to a local so that its null check still holds inside the click
        // lambda.
        val link = announcement.learnMoreLink
        // The learn-more button needs both a text and a link; if either is missing, the button is
        // left out.
        if (announcement.learnMoreText != null && link != null) {
            OctoButton(
                text = announcement.learnMoreText,
                type = OctoButtonType.LinkColoredBackground,
                small = true,
                modifier = Modifier.testTag("announcement:${announcement.id}:learn-more"),
                onClick = { onLearnMore(link) },
            )
        }
        // Hide is offered only for announcements that allow it, and the click hands the whole
        // announcement back.
        if (announcement.canHide) {
            OctoButton(
                text = stringResource(R.string.announcement___hide),
                type = OctoButtonType.LinkColoredBackground,
                small = true,
                modifier = Modifier.testTag("announcement:${announcement.id}:hide"),
                onClick = { onHide(announcement) },
            )
        }
    }
}
