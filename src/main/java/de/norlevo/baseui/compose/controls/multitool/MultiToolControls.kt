/*
 * Renders a segmented tool selector for multi-tool printers: an "off" option plus one numbered
 * option per tool, with an animated highlight behind the active one. The scaffold owns a Rect
 * state. Each option measures itself and, when active, writes its bounds there, and the slider
 * animates toward those bounds. Separators between options fade out next to the active option.
 * rememberMultiToolControlState adapts the view model's state flow into the MultiToolControlsState
 * these composables read, and taps go back to the view model through activateTool.
 */
package de.norlevo.baseui.compose.controls.multitool

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview

/**
 * The whole block, title included, animates in only when more than one tool is reported; with zero
 * or one tool nothing is shown.
 */
@Composable
fun MultiToolControls(
    state: MultiToolControlsState,
    editState: EditState,
) = AnimatedVisibility(
    visible = state.toolCount > 1,
    enter = fadeIn() + expandVertically(),
    exit = fadeOut() + shrinkVertically(),
) { MultiToolControlsScaffold(state, editState) }

@Composable
private fun MultiToolControlsScaffold(
    state: MultiToolControlsState,
    editState: EditState,
) = ControlsScaffold(
    title = stringResource(id = R.string.widget_multi_tool___title),
    editState = editState,
) {
    // Bounds of the active option in Row coordinates. It starts at Rect.Zero, which Slider treats
    // as not yet measured and draws nothing for.
    val position = remember { mutableStateOf(Rect.Zero) }
    // Min intrinsic height gives the box the height of the 48dp options, so the fillMaxHeight
    // slider and separators match it. Slider and Row both sit at the box's top start, so positions
    // measured inside the Row are valid drawing offsets for Slider.
    Box(
        modifier = Modifier
            .clip(MaterialTheme.shapes.small)
            .background(OctoAppTheme.colors.inputBackground)
            .height(IntrinsicSize.Min),
        contentAlignment = Alignment.TopStart,
    ) {
        // Placed before the Row so it draws underneath the option labels.
        Slider(position.value)

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Options(state, reportSize = { position.value = it })
        }
    }

    Text(
        text = stringResource(id = R.string.widget_multi_tool___explainer),
        modifier = Modifier.padding(top = OctoAppTheme.dimens.margin01),
        color = OctoAppTheme.colors.lightText,
        textAlign = TextAlign.Center,
        style = OctoAppTheme.typography.labelSmall,
    )
}

/**
 * Emits toolCount + 1 options. For example, two tools give indices 0, 1 and 2, which map to
 * toolIndex null, 0 and 1, with a separator after every option except the last.
 */
@Composable
private fun RowScope.Options(
    state: MultiToolControlsState,
    reportSize: (Rect) -> Unit,
) = repeat(state.toolCount + 1) { index ->
    // Index 0 is the "off" option, all following indices map to a tool
    val toolIndex = index.takeIf { it != 0 }?.let { it - 1 }
    Option(
        toolIndex = toolIndex,
        activeIndex = state.activeToolIndex,
        activate = { state.activateTool(toolIndex) },
        reportPosition = reportSize,
    )

    // The separator after index sits between the option with toolIndex index - 1 and the one with
    // toolIndex index, so it hides when either neighbour is active. With two tools and tool 0
    // active, both separators hide. With off active (null), only the one after index 0 hides,
    // since null matches only toolIndex null.
    if (index != state.toolCount) {
        Separator(
            visible = state.activeToolIndex != toolIndex && state.activeToolIndex != index,
        )
    }
}

@Composable
private fun Slider(rect: Rect) {
    // Until an option has reported its bounds, nothing is drawn, so the highlight does not animate
    // in from the origin.
    if (rect == Rect.Zero) return

    // Springs carry the highlight from the old option's bounds to the new one's whenever the
    // active option changes.
    val positionX = animateFloatAsState(
        targetValue = rect.topLeft.x,
        animationSpec = spring(),
    )

    val width = animateFloatAsState(
        targetValue = rect.size.width,
        animationSpec = spring(),
    )

    val color = OctoAppTheme.colors.accent
    val radius = OctoAppTheme.dimens.cornerRadiusSmall
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .drawBehind {
                // Draws in this Box's coordinates at the animated x and width, spanning the full
                // height of the box.
                drawRoundRect(
                    color = color,
                    cornerRadius = CornerRadius(radius.toPx(), radius.toPx()),
                    topLeft = Offset(positionX.value, 0f),
                    size = Size(width.value, size.height),
                )
            }
            .fillMaxHeight()
            .padding(vertical = OctoAppTheme.dimens.margin01)
            .background(
                color = color.copy(alpha = 0.2f),
            ),
    )
}

@Composable
private fun Separator(visible: Boolean) {
    // Fading through graphicsLayer alpha keeps the 1dp width in layout, so options don't shift
    // when a separator hides.
    val alpha = animateFloatAsState(if (visible) 1f else 0f)
    Box(
        modifier = Modifier
            .width(1.dp)
            .fillMaxHeight()
            .graphicsLayer {
                this.alpha = alpha.value
            }
            .padding(vertical = OctoAppTheme.dimens.margin01)
            .background(
                color = OctoAppTheme.colors.accent.copy(alpha = 0.2f),
            ),
    )
}

@Composable
private fun RowScope.Option(
    toolIndex: Int?,
    activeIndex: Int?,
    activate: () -> Unit,
    reportPosition: (Rect) -> Unit,
) {
    // The off option has toolIndex null, so it counts as active exactly when no tool is active.
    val active = toolIndex == activeIndex
    // The active label sits on the accent slider, so it switches to the
    // text-on-coloured-background colour. The same colour also tints the ripple.
    val backgroundColor = if (active) OctoAppTheme.colors.textColoredBackground else OctoAppTheme.colors.accent
    val textColor = animateColorAsState(targetValue = backgroundColor)
    val position = remember { mutableStateOf(Rect.Zero) }

    // Reruns whenever the option becomes active or its measured bounds change, so the slider
    // follows both selection changes and relayouts. Inactive options never report.
    LaunchedEffect(active, position.value) {
        if (active) reportPosition(position.value)
    }

    Box(
        modifier = Modifier
            .height(48.dp)
            .weight(1f)
            .fillMaxWidth()
            .onGloballyPositioned {
                // Measured relative to the Row, which is the slider's coordinate space.
                position.value = Rect(offset = it.positionInParent(), size = it.size.toSize())
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = false, color = backgroundColor),
                onClick = activate,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Labels are 1-based, so toolIndex 0 shows "1", and null shows the off string.
        Text(
            text = toolIndex?.let { it + 1 }?.toString() ?: stringResource(R.string.target_off),
            color = textColor.value,
            style = OctoAppTheme.typography.buttonSmall,
        )
    }
}

@Composable
fun rememberMultiToolControlState(): MultiToolControlsState {
    val octoPrintId = LocalOctoPrint.current.id
    val factory = MultiToolControlsViewModel.Factory(octoPrintId)
    val context = LocalContext.current
    // Passing factory.id as key makes the ViewModelStore hold and return the model under that key
    // rather than under the class name alone.
    val vm = viewModel<MultiToolControlsViewModel>(key = factory.id, factory = factory)
    val state = vm.state.collectAsState()
    // The adapter is rebuilt only when the context or view model changes. Its derivedStateOf
    // properties read the collected state, so composables reading activeToolIndex or toolCount
    // recompose when an emitted value actually changes those fields.
    return remember(context, vm) {
        object : MultiToolControlsState {
            override val activeToolIndex by derivedStateOf { state.value.activeToolIndex }
            override val toolCount by derivedStateOf { state.value.toolCount }
            override fun activateTool(toolIndex: Int?) = vm.activateTool(toolIndex)
        }
    }
}

@Composable
@Preview
private fun PreviewHidden() = OctoAppThemeForPreview {
}

@Composable
@Preview
private fun PreviewVisible() = OctoAppThemeForPreview {
}

@Composable
@Preview
private fun PreviewMany() = OctoAppThemeForPreview {
}
