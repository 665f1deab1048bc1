package de.norlevo.baseui.compose.framework.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import kotlinx.coroutines.delay
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

/**
 * A small pill with a text and an optional icon before it.
 */
@Composable
fun OctoBadge(
    text: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color = OctoAppTheme.colors.accent,
    textColor: Color = OctoAppTheme.colors.textColoredBackground,
    icon: (@Composable () -> Unit)? = null,
) = Row(
    modifier = modifier
        .clip(RoundedCornerShape(50))
        .background(backgroundColor)
        .padding(horizontal = OctoAppTheme.dimens.margin1, vertical = 2.dp),
    horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin0),
    verticalAlignment = Alignment.CenterVertically,
) {
    icon?.invoke()
    Text(text = text, color = textColor, style = OctoAppTheme.typography.labelSmall)
}

/**
 * The "live" badge, shown while the data is live.
 */
@Composable
fun OctoLiveBadge(live: Boolean, modifier: Modifier = Modifier) = AnimatedVisibility(
    visible = live,
    modifier = modifier,
    enter = fadeIn(),
    exit = fadeOut(),
) {
    OctoBadge(
        text = stringResource(R.string.live),
        backgroundColor = OctoAppTheme.colors.red,
        icon = {
            Box(Modifier.size(8.dp).clip(CircleShape).background(OctoAppTheme.colors.textColoredBackground))
        },
    )
}

@Preview
@Composable
private fun PreviewLive() = OctoAppThemeForPreview {
    var liveUntil by remember { mutableStateOf(Clock.System.now().plus(5.seconds)) }
    var dwellAfterLive by remember { mutableStateOf(Clock.System.now().plus(4.seconds)) }
    var live by remember { mutableStateOf(true) }

    // Restarts the live period each time it has run out
    LaunchedEffect(Unit, block = {
        while (true) {
            delay(dwellAfterLive - Clock.System.now())
            live = false
            // Waits out the time left on liveUntil; if that moment has already passed, delay
            // gets a zero or negative duration and returns at once.
            delay(liveUntil - Clock.System.now())
            // Both deadlines are reset from the current time, so dwellAfterLive ends about one
            // second before liveUntil each round.
            liveUntil = Clock.System.now().plus(5.seconds)
            dwellAfterLive = Clock.System.now().plus(4.seconds)
            live = true
        }
    })
    OctoLiveBadge(live = live)
}

@Preview
@Composable
private fun PreviewBadge() = OctoAppThemeForPreview { OctoBadge(text = "1080p") }
