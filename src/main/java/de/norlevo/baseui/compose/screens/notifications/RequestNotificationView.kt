/*
 * Builds a notification-permission prompt in Compose by stacking an animated icon, a title, three
 * check-marked reasons and the action buttons from top to bottom. The isRationale flag given to
 * RequestNotificationView is passed down to Title and Actions. In rationale mode it switches the
 * title text, adds an explanatory paragraph and adds a second button wired to onDismiss. The
 * enable button calls onRequest in both modes. The only local state is the animation's atEnd flag,
 * and the two preview functions render each mode with no-op callbacks.
 */
package de.norlevo.baseui.compose.screens.notifications

import androidx.compose.animation.graphics.res.animatedVectorResource
import androidx.compose.animation.graphics.res.rememberAnimatedVectorPainter
import androidx.compose.animation.graphics.vector.AnimatedImageVector
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import kotlinx.coroutines.delay

/**
 * The button that calls onDismiss is composed only when isRationale is true, so in the
 * first-request mode this view never invokes onDismiss.
 */
@Composable
fun RequestNotificationView(
    onRequest: () -> Unit,
    onDismiss: () -> Unit,
    isRationale: Boolean,
) = Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    Animation()
    Title(isRationale = isRationale)
    Reasons()
    Actions(
        onRequest = onRequest,
        onDismiss = onDismiss,
        isRationale = isRationale,
    )
}

@Composable
private fun Animation() {
    val imageVector = AnimatedImageVector.animatedVectorResource(R.drawable.octo_notification)
    // The value starts false so the painter shows the animation's start frame, and remember keeps
    // the flag across recompositions so later redraws do not rewind it.
    var atEnd by remember { mutableStateOf(false) }

    // Play the animation once, a second after the view appears
    LaunchedEffect(Unit) {
        // Keying the effect on Unit means recomposition does not restart it; if the view leaves
        // composition, the coroutine is cancelled and the remembered flag is lost, so re-entering
        // replays the animation.
        delay(1000)
        atEnd = true
    }

    // Color.Unspecified disables the default content-color tint so the drawable keeps its own
    // colors; the null description marks the icon as decorative.
    Icon(
        painter = rememberAnimatedVectorPainter(imageVector, atEnd = atEnd),
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = OctoAppTheme.dimens.margin2),
        tint = Color.Unspecified
    )
}

@Composable
private fun Title(isRationale: Boolean) = Column(
    modifier = Modifier.padding(OctoAppTheme.dimens.margin2),
    verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    horizontalAlignment = Alignment.Start
) {
    Text(
        text = if (isRationale) {
            stringResource(R.string.notifications_permission___title_rationale)
        } else {
            stringResource(R.string.notifications_permission___title)
        },
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = OctoAppTheme.typography.titleBig,
    )

    // The explanatory paragraph appears only in rationale mode, below the title and spaced by
    // margin1.
    if (isRationale) {
        Text(
            text = stringResource(R.string.notifications_permission___rationale),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = OctoAppTheme.typography.base,
        )
    }
}

@Composable
private fun Reasons() = Column(
    modifier = Modifier.padding(OctoAppTheme.dimens.margin2),
    verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    horizontalAlignment = Alignment.Start
) {
    // The three reasons are fixed string resources shown in this order, each through the same
    // Reason row.
    Reason(stringResource(R.string.notifications_permission___reason_1))
    Reason(stringResource(R.string.notifications_permission___reason_2))
    Reason(stringResource(R.string.notifications_permission___reason_3))
}

@Composable
private fun Reason(text: String) = Row(
    horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The green check is decorative and has no description, so screen readers announce only the
    // reason text.
    Icon(
        painter = painterResource(id = R.drawable.ic_round_check_24),
        contentDescription = null,
        tint = OctoAppTheme.colors.green
    )
    Text(
        text = text,
        style = OctoAppTheme.typography.base
    )
}

@Composable
private fun Actions(onRequest: () -> Unit, onDismiss: () -> Unit, isRationale: Boolean) = Column(
    modifier = Modifier.padding(OctoAppTheme.dimens.margin2),
    verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    horizontalAlignment = Alignment.Start
) {
    // The primary enable button is always present and uses OctoButton's default type.
    OctoButton(
        onClick = onRequest,
        text = stringResource(R.string.notifications_permission___action_enable),
    )

    if (isRationale) {
        // The secondary action is a small link-style button stretched to full width.
        OctoButton(
            onClick = onDismiss,
            text = stringResource(R.string.notifications_permission___action_later),
            type = OctoButtonType.Link,
            small = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun PreviewNormal() {
    // The first-request variant is wrapped in the preview theme so the OctoAppTheme dimens, colors
    // and typography resolve.
    OctoAppThemeForPreview {
        RequestNotificationView(
            isRationale = false,
            onDismiss = {},
            onRequest = {}
        )
    }
}

@Composable
private fun PreviewRationale() {
    OctoAppThemeForPreview {
        RequestNotificationView(
            isRationale = true,
            onDismiss = {},
            onRequest = {}
        )
    }
}
