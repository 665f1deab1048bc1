/*
 * Shows a companion-plugin announcement as a centered column with a blinking icon, a title with
 * explanation text, and two buttons. The outdated flag switches both texts to their update
 * variants. The interface type read from LocalOctoPrint picks the install button's text and
 * target: the OctoPrint plugin page, or a FAQ page otherwise. The "later" button stores a date 56
 * days ahead in preferences and then calls onDismiss.
 */
package de.norlevo.baseui.compose.screens.companion

import android.net.Uri
import androidx.compose.animation.graphics.res.animatedVectorResource
import androidx.compose.animation.graphics.res.rememberAnimatedVectorPainter
import androidx.compose.animation.graphics.vector.AnimatedImageVector
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import de.norlevo.baseui.ext.open
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.engine.models.system.label
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.delay

/**
 * With the default arguments, the later button still writes the preference, but the empty
 * onDismiss does nothing else.
 */
@Composable
fun CompanionAnnouncementView(outdated: Boolean = false, onDismiss: () -> Unit = {}) = Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    Animation()
    Title(outdated)
    Buttons(onDismiss)
}

@Composable
private fun Animation() {
    val animatedOcto = AnimatedImageVector.animatedVectorResource(R.drawable.octo_blink)

    // atEnd starts false and is set to true once, 1000 ms after the effect starts, so the painter
    // animates the drawable toward its end state about a second after first composition;
    // LaunchedEffect(Unit) does not restart on recomposition.
    var atEnd by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(1000)
        atEnd = true
    }

    val painter = rememberAnimatedVectorPainter(
        animatedImageVector = animatedOcto,
        atEnd = atEnd
    )
    // Color.Unspecified keeps the drawable's own colors instead of the Icon default tint, and the
    // null description marks the image as decorative.
    Icon(
        modifier = Modifier.padding(vertical = OctoAppTheme.dimens.margin2).size(128.dp),
        painter = painter,
        contentDescription = null,
        tint = Color.Unspecified
    )
}

@Composable
private fun Title(outdated: Boolean) = Column(
    verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin3),
    horizontalAlignment = Alignment.Start,
    modifier = Modifier.padding(OctoAppTheme.dimens.margin2),
) {
    // Only the outdated flag chooses between the two title strings; the interface type does not
    // affect the title.
    Text(
        text = stringResource(if (outdated) R.string.companion_plugin_explainer___notifications_title_update else R.string.companion_plugin_explainer___notifications_title),
        modifier = Modifier.fillMaxWidth(),
        style = OctoAppTheme.typography.titleBig,
        textAlign = TextAlign.Center,
    )
    // The interface label is passed even when systemInfo is null. label is read on a nullable
    // value, so it must accept null.
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = stringResource(
            if (outdated) R.string.companion_plugin_explainer___notifications_description_update_android else R.string.companion_plugin_explainer___notifications_description_android,
            LocalOctoPrint.current.systemInfo?.interfaceType.label
        ),
        textAlign = TextAlign.Center,
        color = OctoAppTheme.colors.normalText,
        style = OctoAppTheme.typography.base,
    )
}

@Composable
private fun Buttons(onDismiss: () -> Unit) = Column(
    verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    horizontalAlignment = Alignment.Start,
    modifier = Modifier.padding(OctoAppTheme.dimens.margin2),
) {
    // isOctoPrint is false both when systemInfo is null and for any other interface type, so both
    // cases get the Moonraker text and the FAQ link.
    val isOctoPrint = LocalOctoPrint.current.systemInfo?.interfaceType == SystemInfo.Interface.OctoPrint
    OctoButton(
        text = stringResource(
            if (isOctoPrint) {
                R.string.companion_plugin_explainer___notifications_action
            } else {
                R.string.companion_plugin_explainer___notifications_action_moonraker
            }
        ),
        onClick = remember(isOctoPrint) {
            {
                if (isOctoPrint) {
                    Uri.parse("https://plugins.octoprint.org/plugins/octoapp/").open()
                } else {
                    // The FAQ URI from UriLibrary is turned into a string and parsed again as an
                    // android.net.Uri so open can be called on it.
                    Uri.parse(UriLibrary.getFaqUri("octoapp_companion_moonraker").toString()).open()
                }
            }
        }
    )
    OctoButton(
        text = stringResource(R.string.notifications_permission___action_later),
        onClick = remember(onDismiss) {
            {
                // 8.days * 7 is 56 days, so a click now stores a timestamp eight weeks in the
                // future.
                val nextAsk = Clock.System.now().plus(8.days * 7)
                Napier.i("Not asking for companion before $nextAsk", tag = "CompanionAnnouncementView")
                // The preference is written before onDismiss runs, so the new date is already
                // stored when the dismiss callback executes.
                SharedBaseInjector.get().preferences.askCompanionInstallNotBefore = nextAsk
                onDismiss()
            }
        },
        type = OctoButtonType.Link
    )
}

/**
 * The two previews render the normal and outdated text variants, each in light and dark themes.
 */
@Composable
@PreviewLightDark
private fun PreviewNormal() = OctoAppThemeForPreview {
    CompanionAnnouncementView(outdated = false)
}

@Composable
@PreviewLightDark
private fun PreviewOutdated() = OctoAppThemeForPreview {
    CompanionAnnouncementView(outdated = true)
}
