/*
 * Runs a suspending click or long-click action in a coroutine tied to the composition and shows
 * its progress in the button. Two state values drive the look. Loading disables taps and swaps the
 * text for a spinner, and success switches the animated background to the success colour. The
 * local launch helper sets both and resets them when the action ends, and the colours, shape and
 * stroke all come from the given OctoButtonType.
 */
package de.norlevo.baseui.compose.framework.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.compose.framework.helpers.thenIf
import de.norlevo.baseui.compose.theme.OctoAppTheme
import kotlinx.coroutines.launch

/**
 * A button running a suspending action. While the action runs the button shows a progress
 * indicator and takes no taps; with successAnimation it shows the success colour for a moment
 * afterwards. Inside a row that draws the shape and background (isInactiveInsideRow) it draws
 * neither itself.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OctoButton(
    text: String,
    modifier: Modifier = Modifier,
    type: OctoButtonType = OctoButtonType.Primary,
    enabled: Boolean = true,
    small: Boolean = false,
    filled: Boolean = false,
    horizontalPadding: Boolean = true,
    isInactiveInsideRow: Boolean = false,
    successAnimation: Boolean = false,
    onLongClick: (suspend () -> Unit)? = null,
    onClick: suspend () -> Unit,
) {
    // The scope is cancelled when the button leaves the composition, and that also cancels a
    // running action.
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val success = remember { mutableStateOf(false) }
    val shape = type.shape()
    // Success wins over disabled, so the success colour shows even if enabled turned false while
    // the action ran. Colour changes fade rather than jump.
    val background by animateColorAsState(
        when {
            success.value -> type.success()
            !enabled -> type.backgroundDisabled()
            else -> type.background()
        }
    )
    val foreground = type.foreground()
    val stroke = type.stroke?.invoke()
    // Tap and long tap both go through this helper, so they share one loading state and one
    // success state.
    fun launch(action: suspend () -> Unit) = scope.launch {
        loading.value = true
        try {
            action()
            if (successAnimation) {
                success.value = true
                // Keeps the success colour for the length of this call; the finally block then
                // clears it.
                octoButtonOnClickDelay()
            }
        } finally {
            loading.value = false
            success.value = false
        }
    }

    // The order matters. Width fill comes first, then shape, shadow, background and border, which
    // are left out inside a row that draws them. The click area follows, then the padding, so the
    // padding lies inside the clickable area and taps on it count.
    Box(
        modifier = modifier
            .thenIf(filled) { fillMaxWidth() }
            .thenIf(!isInactiveInsideRow) {
                // The shadow is left out when the type suppresses it, when the background is
                // transparent or when the button is disabled.
                thenIf(!type.suppressShadow && background != Color.Transparent && enabled) { shadow(2.dp, shape) }
                    .clip(shape)
                    .background(background)
                    .thenIf(stroke != null) { border(1.dp, stroke ?: Color.Transparent, shape) }
            }
            .combinedClickable(
                enabled = enabled && !loading.value,
                onLongClick = onLongClick?.let { { launch(it) } },
                onClick = { launch(onClick) },
            )
            .padding(
                horizontal = if (horizontalPadding) OctoAppTheme.dimens.margin2 else OctoAppTheme.dimens.margin1,
                vertical = if (small) OctoAppTheme.dimens.margin1 else OctoAppTheme.dimens.margin12,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Alpha 0 while loading keeps the text's space, so the button keeps its size while the
        // spinner is drawn over it. Disabled text is half transparent.
        Text(
            text = text,
            color = foreground,
            style = if (small) OctoAppTheme.typography.buttonSmall else OctoAppTheme.typography.subtitle,
            textAlign = TextAlign.Center,
            modifier = Modifier.alpha(if (loading.value) 0f else if (enabled) 1f else 0.5f),
        )
        if (loading.value) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = foreground, strokeWidth = 2.dp)
        }
    }
}
