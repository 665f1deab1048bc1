package de.norlevo.baseui.compose.framework.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.compose.theme.OctoAppTheme
import kotlinx.coroutines.delay
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

object `ComposableSingletons$OctoBadgeKt` {
    internal val `lambda$-620537561`: @Composable () -> Unit = {
        Box(Modifier.size(8.dp).clip(CircleShape).background(OctoAppTheme.colors.textColoredBackground))
    }

    /**
     * Remembered deadlines survive recomposition, so only the loop below moves them.
     */
    internal val `lambda$1711748387`: @Composable () -> Unit = {
        var liveUntil by remember { mutableStateOf(Clock.System.now().plus(5.seconds)) }
        var dwellAfterLive by remember { mutableStateOf(Clock.System.now().plus(4.seconds)) }

        // Restarts the live period each time it has run out
        LaunchedEffect(Unit, block = {
            while (true) {
                // Waits out the time left on liveUntil; if that moment has already passed, delay
                // gets a zero or negative duration and returns at once.
                delay(liveUntil - Clock.System.now())
                // Both deadlines are reset from the current time, so dwellAfterLive ends about one
                // second before liveUntil each round.
                liveUntil = Clock.System.now().plus(5.seconds)
                dwellAfterLive = Clock.System.now().plus(4.seconds)
            }
        })
        OctoLiveBadge(liveUntil = liveUntil, dwellAfterLive = dwellAfterLive)
    }

    internal val `lambda$1959539678`: @Composable () -> Unit = { OctoBadge(label = "1080p") }
}
