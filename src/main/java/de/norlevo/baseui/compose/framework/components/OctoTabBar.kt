/*
 * Draws a pill-style tab bar in two forms: a scrollable row with edge padding and a fixed row,
 * both built on the framework's ScrollableTabRow and TabRow. Each option becomes a transparent
 * OctoButton whose text color animates between the selected and unselected theme colors. A
 * separate indicator draws a rounded pill behind the selected tab and springs toward the
 * TabPosition the row reports for it. The caller owns the selection: the bar reports a clicked
 * index through a suspend callback and only moves the pill when selectedIndex changes.
 */
package de.norlevo.baseui.compose.framework.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex
import de.norlevo.baseui.compose.framework.layout.ScrollableTabRow
import de.norlevo.baseui.compose.framework.layout.TabPosition
import de.norlevo.baseui.compose.framework.layout.TabRow
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import kotlinx.coroutines.launch

/**
 * One shape is shared by the buttons and the indicator. A 50 percent corner radius gives fully
 * rounded ends, so the pill matches the button outline.
 */
private val shape = RoundedCornerShape(50)

@Composable
fun OctoScrollableTabRow(
    selectedIndex: Int,
    onSelection: suspend (Int) -> Unit,
    options: List<String>,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = OctoAppTheme.dimens.margin2,
) {
    // The divider is empty and the container transparent, so the indicator pill is the only
    // visible background. edgePadding insets the first and last tabs from the scroll edges.
    ScrollableTabRow(
        indicator = {
            Indicator(
                tabPositions = it,
                indicatorColor = OctoAppTheme.colors.primaryButtonBackground,
                selectedIndex = selectedIndex,
            )
        },
        divider = {},
        selectedIndex = selectedIndex,
        modifier = modifier.fillMaxWidth(),
        containerColor = Color.Transparent,
        edgePadding = horizontalPadding,
    ) {
        // The scope belongs to the row content's composition, so a callback still running is
        // cancelled when the row leaves composition. The click handler only launches the callback
        // and returns at once.
        val scope = rememberCoroutineScope()
        options.forEachIndexed { index, option ->
            Item(
                text = option,
                selected = index == selectedIndex,
                horizontalPadding = true,
                textColorSelected = OctoAppTheme.colors.textColoredBackground,
                textColorUnselected = OctoAppTheme.colors.primaryButtonBackground,
                onSelection = {
                    scope.launch {
                        onSelection(index)
                    }
                }
            )
        }
    }
}

@Composable
fun OctoTabRow(
    selectedIndex: Int,
    onSelection: suspend (Int) -> Unit,
    options: List<String>,
    modifier: Modifier = Modifier,
) {
    TabRow(
        indicator = {
            Indicator(
                tabPositions = it,
                indicatorColor = OctoAppTheme.colors.primaryButtonBackground,
                selectedIndex = selectedIndex,
            )
        },
        divider = {},
        selectedIndex = selectedIndex,
        modifier = modifier.fillMaxWidth(),
        containerColor = Color.Transparent,
    ) {
        val scope = rememberCoroutineScope()
        options.forEachIndexed { index, option ->
            Item(
                text = option,
                selected = index == selectedIndex,
                horizontalPadding = false,
                textColorSelected = OctoAppTheme.colors.textColoredBackground,
                textColorUnselected = OctoAppTheme.colors.primaryButtonBackground,
                onSelection = {
                    scope.launch {
                        onSelection(index)
                    }
                }
            )
        }
    }
}

@Composable
private fun Item(
    selected: Boolean,
    text: String,
    horizontalPadding: Boolean,
    textColorSelected: Color,
    textColorUnselected: Color,
    onSelection: () -> Unit,
) {
    // The text color animates toward the selected or unselected color, so the label fades while
    // the pill slides under it.
    val animatedTextColor by animateColorAsState(
        targetValue = if (selected) textColorSelected else textColorUnselected,
        label = "textColor"
    )
    // A zIndex of 100 makes this button draw after lower-indexed siblings in its parent.
    OctoButton(
        modifier = Modifier.zIndex(100f),
        type = OctoButtonType.Special(
            background = { Color.Transparent },
            foreground = { animatedTextColor },
            { Color.Transparent },
            shape = { shape },
            false,
        ),
        text = text,
        filled = true,
        horizontalPadding = horizontalPadding,
        onClick = onSelection,
    )
}

@Composable
private fun Indicator(
    tabPositions: List<TabPosition>,
    indicatorColor: Color,
    selectedIndex: Int,
) {
    // The content is aligned to TopStart, so the start padding below is measured from the row's
    // left edge, matching TabPosition.left.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // getOrNull handles a selectedIndex outside the reported positions, such as -1 or an index
        // past the last option. In that case no pill is drawn instead of throwing.
        val tabPosition = tabPositions.getOrNull(selectedIndex)
        if (tabPosition != null) {
            // The offset uses a softer spring with no bounce, while the width uses a stiffer,
            // bouncier spring. Moving from a tab at left 0 and width 80 to one at left 120 and
            // width 60, the start glides from 0 to 120. The width shrinks from 80 to 60 sooner and
            // may briefly overshoot below 60.
            val indicatorStart by animateDpAsState(
                targetValue = tabPosition.left,
                label = "start",
                animationSpec = spring(
                    stiffness = Spring.StiffnessMediumLow,
                    dampingRatio = Spring.DampingRatioNoBouncy
                )
            )
            val indicatorWidth by animateDpAsState(
                targetValue = tabPosition.width,
                label = "width",
                animationSpec = spring(
                    stiffness = Spring.StiffnessMedium,
                    dampingRatio = Spring.DampingRatioMediumBouncy
                )
            )
            // The padding is applied before the width, so the pill starts at the animated offset.
            // The clip comes before the background, so the color fills only the rounded shape.
            Box(
                modifier = Modifier
                    .padding(start = indicatorStart)
                    .width(indicatorWidth)
                    .fillMaxHeight()
                    .clip(shape)
                    .background(indicatorColor)
            )
        }
    }
}

@Preview
@Composable
private fun Preview() {
    // The preview wraps empty content in the preview theme, so it renders no tab bar.
    OctoAppThemeForPreview {
    }
}
