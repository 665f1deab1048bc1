/*
 * Draws a button and an optional pin icon side by side on one shared surface. The outer Row clips
 * to the shape given by the button type and paints the input background, so the button and the
 * icon read as one control. Click, long-click, enabled and success-animation settings go straight
 * to OctoButton, while pinned only controls the icon's animated appearance.
 */
package de.norlevo.baseui.compose.framework.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview

@Composable
fun OctoPinneableButton(
    text: String,
    modifier: Modifier = Modifier,
    type: OctoButtonType = OctoButtonType.Primary,
    enabled: Boolean = true,
    pinned: Boolean,
    successAnimation: Boolean = false,
    alternativeBackground: Boolean = false,
    onLongClick: suspend () -> Unit = {},
    onClick: suspend () -> Unit,
) {
    // Clip comes before background so the fill is cut to the type's shape; in the other order the
    // background would be painted as a plain rectangle.
    Row(
        modifier = modifier
            .clip(type.shape())
            .background(
                if (alternativeBackground) {
                    // alternativeBackground only swaps this fill colour; the button and the icon
                    // are left unchanged.
                    OctoAppTheme.colors.inputBackgroundAlternative
                } else {
                    OctoAppTheme.colors.inputBackground
                }
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OctoButton(
            text = text,
            onClick = onClick,
            isInactiveInsideRow = true,
            type = type,
            enabled = enabled,
            onLongClick = onLongClick,
            successAnimation = successAnimation,
        )
        // Pin indicator shown next to the button while pinned
        AnimatedVisibility(pinned) {
            // The 2 dp start padding keeps the icon close to the button, and the theme margin at
            // the end keeps it clear of the clipped edge.
            Icon(
                modifier = Modifier.padding(end = OctoAppTheme.dimens.margin12, start = 2.dp),
                painter = painterResource(R.drawable.ic_round_push_pin_16),
                tint = OctoAppTheme.colors.accent,
                contentDescription = stringResource(R.string.pinned)
            )
        }
    }
}

@Preview
@Composable
private fun Preview() = OctoAppThemeForPreview {

}
