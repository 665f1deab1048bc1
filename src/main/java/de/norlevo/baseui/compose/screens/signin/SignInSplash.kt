/*
 * Adds one splash item to a lazy list, showing a linear progress bar that fills from empty to full
 * over the time left until the splash state's deadline. The animation is relaunched whenever that
 * deadline changes.
 */
package de.norlevo.baseui.compose.screens.signin

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.viewmodels.SignInViewModelCore
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

fun LazyListScope.signInSplashContent(state: SignInViewModelCore.State.Splash) {
    item(key = "splash") {
        val progress = remember { Animatable(0f) }
        // The Animatable is remembered without a key, so a new deadline animates on from the
        // current value rather than from 0.
        LaunchedEffect(state.until) {
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = (state.until - Clock.System.now()).minus(200.toDuration(DurationUnit.MILLISECONDS)).inWholeMilliseconds.coerceAtLeast(0).toInt(),
                    easing = LinearEasing
                )
            )
        }

        LinearProgressIndicator(
            progress = { progress.value },
            modifier = Modifier
                .animateItem()
                .fillMaxWidth()
                .padding(horizontal = OctoAppTheme.dimens.margin2),
            trackColor = OctoAppTheme.colors.inputBackground,
            drawStopIndicator = {}
        )
    }
}
