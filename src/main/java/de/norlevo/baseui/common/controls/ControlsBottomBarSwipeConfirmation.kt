/*
 * Lets its content ask for a swipe-to-confirm action and shows a track with a draggable thumb over
 * the bottom of that content. ControlsBottomBarSwipeConfirmation holds the pending request as
 * state and owns one DragEventManager. It gives the content a scope whose confirm call fills that
 * state, and SwipeTrackBox slides the track in while the state is set and out when it returns to
 * null. SwipeTrackDirected passes pointer drags and the track's measured position to the manager.
 * It reads back the manager's min, max, offset, progress and confirmed values to size the track
 * background and description and to place a hint ghost thumb and the real thumb, both drawn by
 * SwipeThumb.
 */
package de.norlevo.baseui.common.controls

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.layout.ScrollEdge
import de.norlevo.baseui.compose.framework.modifiers.octoAppInsetsBottomPadding
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hosts the content and the swipe track in one Box. The single remembered manager is shared by the
 * content scope and the track, so drags on the track and requests from the content act on the same
 * state.
 */
@Composable
fun ControlsBottomBarSwipeConfirmation(content: @Composable SwipeConfirmationScope.() -> Unit) {
    // Clipping to the Box bounds hides the track while it slides in from below the bottom edge or
    // out past it.
    Box(
        modifier = Modifier
            .heightIn(min = 200.dp)
            .clip(RectangleShape)
    ) {
        // Read once and captured by the remembered manager callbacks, so later changes to this
        // value do not reach confirmDrag.
        val useTalkback = OctoAppTheme.isUiTest()
        // A null value means no pending request, so no track is shown. A non-null value drives
        // SwipeTrackBox.
        val swipeConfirmation = remember { mutableStateOf<SwipeConfirmation?>(null) }
        // Holds the latest confirmDrag coroutine so that starting a new one can cancel the one
        // before it.
        val confirmationJob = remember { mutableStateOf<Job?>(null) }
        val composeScope = rememberCoroutineScope()
        // Created once per composition of this Box. The first lambda runs the pending action, and
        // the second restarts confirmDrag.
        val manager = remember {
            DragEventManager(
                composeScope,
                {
                    // The action runs before the state is cleared. Setting the state to null then
                    // makes SwipeTrackBox animate the track away.
                    swipeConfirmation.value?.then?.invoke()
                    swipeConfirmation.value = null
                },
                {
                    // Cancelling first keeps at most one confirmDrag coroutine running for this
                    // bar.
                    confirmationJob.value?.cancel()
                    confirmationJob.value = composeScope.launch { confirmDrag(useTalkback, swipeConfirmation) }
                }
            )
        }

        // This scope is given to the content lambda as its receiver.
        // The content can then use it to request a swipe confirmation.
        val confirmPanelScope = remember {
            object : SwipeConfirmationScope {
                /**
                 * Exposes the same manager the track uses, so the content can share its drag
                 * state.
                 */
                override val dragEventManager = manager

                /**
                 * Does not start anything by itself. It only replaces any pending request with a
                 * new one, so a second call before confirmation overwrites the first action.
                 */
                override fun confirm(
                    centerInWindow: Offset,
                    icon: Int,
                    description: Int,
                    layoutDirection: LayoutDirection,
                    color: Color,
                    then: () -> Unit,
                ) {
                    // We store the data in the "swipeConfirmation" state
                    swipeConfirmation.value = SwipeConfirmation(
                        centerInWindow = centerInWindow,
                        icon = icon,
                        description = description,
                        then = then,
                        color = color,
                        layoutDirection = layoutDirection
                    )
                }
            }
        }

        // The content is drawn first, so the track, as a later Box child, is drawn on top of it at
        // the bottom.
        content(confirmPanelScope)
        SwipeTrackBox(
            scope = this,
            swipeConfirmation = swipeConfirmation,
            dragEventManager = manager
        )
    }
}

/**
 * Animates between confirmation values. A new request fades and slides up from its own height, and
 * the old one fades and slides down.
 */
@Composable
private fun SwipeTrackBox(
    scope: BoxScope,
    swipeConfirmation: State<SwipeConfirmation?>,
    dragEventManager: DragEventManager
) {
    val confirmation = swipeConfirmation.value
    AnimatedContent(
        targetState = confirmation,
        modifier = with(scope) {
            // The BoxScope of the parent is passed in so the animated container can be pinned to
            // the bottom of that Box.
            Modifier
                .align(Alignment.BottomCenter)
        }
            .fillMaxWidth(),
        transitionSpec = {
            (fadeIn() + slideInVertically { it }) togetherWith (fadeOut() + slideOutVertically { it })
        },
        contentAlignment = Alignment.Center
    ) { c ->
        Column {
            // The edge sits above the track inside the Column and shows only while the displayed
            // value is non-null.
            Box {
                ScrollEdge(visible = { c != null }, alignment = Alignment.BottomCenter)
            }
            if (c != null) {
                SwipeTrack(confirmation = c, dragEventManager = dragEventManager)
            }
        }
    }
}

/**
 * Applies the request's layout direction to the whole track, so in RTL the padding and thumb
 * travel are mirrored. The default manager serves callers without one, such as the previews.
 */
@Composable
internal fun SwipeTrack(
    confirmation: SwipeConfirmation,
    dragEventManager: DragEventManager = DragEventManager(rememberCoroutineScope()),
) {
    CompositionLocalProvider(LocalLayoutDirection provides confirmation.layoutDirection) {
        SwipeTrackDirected(confirmation, dragEventManager)
    }
}

/**
 * Lays out the track from the manager's measured bounds: min is the thumb's start position in
 * pixels and max its end, and progress controls the description and ghost fades.
 */
@Composable
private fun SwipeTrackDirected(
    confirmation: SwipeConfirmation,
    dragEventManager: DragEventManager,
) {
    val model = confirmation
    val density = LocalDensity.current
    val padding = OctoAppTheme.dimens.margin1
    val hapticFeedback = LocalHapticFeedback.current
    // Thumb width in pixels, passed to trackPositioned. For example, 56dp at density 2.5 gives
    // 140px.
    val offsetX = with(density) { TrackThumbWidth.toPx() }
    val composeScope = rememberCoroutineScope()
    // Fades the description twice as fast as the drag: progress 0 gives alpha 1, progress 0.25
    // gives 0.5, and any progress of 0.5 or more gives 0.
    val descriptionAlpha = remember { derivedStateOf { (1 - dragEventManager.progress * 2).coerceIn(0f..1f) } }
    // Starts at min and a half-visible alpha. The hint effect below resets both before animating.
    val ghostOffset = remember { Animatable(dragEventManager.min) }
    val ghostAlpha = remember { Animatable(0.5f) }

    // Hint the swipe direction by moving a faded ghost thumb along the track
    LaunchedEffect(dragEventManager.max) {
        // Only runs once the track has been measured with a real range. Keying on max restarts the
        // hint whenever that range changes.
        if (dragEventManager.max > dragEventManager.min) {
            delay(600)
            ghostAlpha.snapTo(0.2f)
            ghostOffset.snapTo(dragEventManager.min)
            ghostOffset.animateTo(dragEventManager.max)
        }
    }

    // Read here so that both the haptic effect and the real thumb react to the same value.
    val confirmed = dragEventManager.confirmed
    // Keyed on confirmed, so the long-press haptic runs again each time this value changes.
    LaunchedEffect(confirmed) {
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    Box(
        modifier = Modifier
            .background(OctoAppTheme.colors.windowBackground)
            .fillMaxWidth()
            .octoAppInsetsBottomPadding()
            .height(150.dp)
            .testTag("bottom-bar-swipe-track")
            .pointerInput(dragEventManager) {
                // Each drag callback forwards to a suspend handler in its own coroutine. Keying
                // pointerInput on the manager restarts detection if a different manager is passed
                // in.
                detectDragGestures(
                    onDragEnd = {
                        composeScope.launch {
                            dragEnded(dragEventManager)
                        }
                    },
                    onDragCancel = {
                        composeScope.launch {
                            dragCancelled(dragEventManager)
                        }
                    },
                    onDrag = { change, _ ->
                        composeScope.launch {
                            dragChanged(dragEventManager, change)
                        }
                    }
                )
            }
            .padding(horizontal = 0.dp, vertical = padding)
            .onGloballyPositioned { coordinates ->
                composeScope.launch {
                    // Reports the track's window coordinates, density, vertical padding and thumb
                    // width so the manager can work out min and max.
                    trackPositioned(
                        dragEventManager = dragEventManager,
                        model = model,
                        density = density,
                        padding = padding,
                        coordinates = coordinates,
                        infoOffsetX = offsetX
                    )
                }
            }
    ) {
        // The background covers the thumb's full travel plus one thumb width. For example, min 0
        // and max 300px at density 2 give 150dp + 56dp = 206dp, starting at min.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .padding(start = with(density) { dragEventManager.min.toDp() }, end = padding)
                .width(with(density) { (dragEventManager.max - dragEventManager.min).toDp() } + TrackThumbWidth)
                .clip(RoundedCornerShape(OctoAppTheme.dimens.cornerRadius))
                .background(OctoAppTheme.colors.inputBackground)
        )
        // Uses the same start and width as the background so the text is centred over the travel
        // area, and its alpha is read in the draw phase.
        Text(
            text = stringResource(id = model.description),
            modifier = Modifier
                .padding(start = with(density) { dragEventManager.min.toDp() }, end = padding)
                .width(with(density) { (dragEventManager.max - dragEventManager.min).toDp() } + TrackThumbWidth)
                .align(Alignment.CenterStart)
                .graphicsLayer { alpha = descriptionAlpha.value },
            color = OctoAppTheme.colors.lightText,
            style = OctoAppTheme.typography.subtitle,
            textAlign = TextAlign.Center
        )
        // The ghost never sits behind the real thumb because it takes the larger offset. Its alpha
        // stays at the ghost value up to progress 0.5, then drops by the excess: 0.2 − (0.7 − 0.5)
        // = 0 at progress 0.7.
        SwipeThumb(
            icon = model.icon,
            color = model.color,
            offsetProvider = { ghostOffset.value.coerceAtLeast(dragEventManager.offset).toInt() },
            alphaProvider = { ghostAlpha.value - (dragEventManager.progress - 0.5f).coerceIn(0f, 1f) }
        )
        // The real thumb is declared last, so it draws above the ghost and follows the manager's
        // offset directly.
        SwipeThumb(
            icon = model.icon,
            offsetProvider = { dragEventManager.offset.toInt() },
            color = model.color,
            confirmed = confirmed,
        )
    }
}

/**
 * Offset and alpha are lambdas read in the layout and draw phases, so drag updates move the thumb
 * without recomposing it.
 */
@Composable
private fun SwipeThumb(
    @DrawableRes icon: Int,
    offsetProvider: () -> Int,
    color: Color,
    modifier: Modifier = Modifier,
    confirmed: Boolean = false,
    alphaProvider: () -> Float = { 1f }
) {
    val padding = OctoAppTheme.dimens.margin01
    val cornerRadius = OctoAppTheme.dimens.cornerRadius
    // Subtracting the padding keeps the thumb's inner corners concentric with the outer confirmed
    // highlight.
    val thumbCorner = cornerRadius - padding
    val confirmedColor = OctoAppTheme.colors.snackbarPositive.copy(alpha = 0.5f)
    // Animates from 0 to 1 when confirmed becomes true, and from 1 back to 0 when it becomes
    // false.
    val bgAlpha = animateFloatAsState(if (confirmed) 1f else 0f)
    Box(
        modifier = modifier
            .offset { IntOffset(offsetProvider(), 0) }
            .width(TrackThumbWidth)
            .drawBehind {
                // Drawn on the unpadded box, so the highlight grows outward from the thumb's edge.
                // With a 4dp padding and bgAlpha 0.5, the inset is 2dp.
                if (bgAlpha.value > 0f) {
                    val inset = (padding * (1 - bgAlpha.value)).toPx()
                    drawRoundRect(
                        color = confirmedColor,
                        topLeft = Offset(inset, inset),
                        size = Size(width = size.width - inset * 2, height = size.height - inset * 2),
                        cornerRadius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx())
                    )
                }
            }
            .padding(padding)
            .graphicsLayer { alpha = alphaProvider() }
            .clip(RoundedCornerShape(thumbCorner))
            .background(color)
            .fillMaxHeight()
    ) {
        // When confirmed, the icon switches to a check mark with a crossfade.
        Crossfade(targetState = confirmed) {
            // The padding centres the 24dp icon inside the padded thumb. For example, with a 4dp
            // padding: (56 − 24 − 8) / 2 = 12dp on each side, and 12 + 24 + 12 = 48 = 56 − 8.
            Icon(
                painter = painterResource(
                    if (it) {
                        de.norlevo.baseui.R.drawable.ic_round_check_24
                    } else {
                        icon
                    }
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding((TrackThumbWidth - IconSize - padding * 2f) / 2f),
                tint = OctoAppTheme.colors.white,
            )
        }
    }
}

/**
 * Renders the track in right-to-left layout with SwipeTrack's default manager.
 */
@Preview
@Composable
private fun PreviewMiddle() {
    OctoAppThemeForPreview {
        SwipeTrack(
            SwipeConfirmation(
                icon = R.drawable.ic_round_settings_24,
                centerInWindow = Offset.Unspecified,
                then = {},
                description = R.string.able_to_slide_up_for_more_button_positions_shown_at_the_bottom,
                layoutDirection = LayoutDirection.Rtl,
            )
        )
    }
}

/**
 * Renders the track in left-to-right layout with SwipeTrack's default manager.
 */
@Preview
@Composable
private fun PreviewStart() {
    OctoAppThemeForPreview {
        SwipeTrack(
            SwipeConfirmation(
                icon = R.drawable.ic_round_settings_24,
                centerInWindow = Offset.Unspecified,
                then = {},
                description = R.string.able_to_slide_up_for_more_button_positions_shown_at_the_bottom,
                layoutDirection = LayoutDirection.Ltr,
            )
        )
    }
}

/**
 * Renders the track in left-to-right layout with SwipeTrack's default manager.
 */
@Preview
@Composable
private fun PreviewEnd() {
    OctoAppThemeForPreview {
        SwipeTrack(
            SwipeConfirmation(
                icon = R.drawable.ic_round_settings_24,
                centerInWindow = Offset.Unspecified,
                then = {},
                description = R.string.able_to_slide_up_for_more_button_positions_shown_at_the_bottom,
                layoutDirection = LayoutDirection.Ltr,
            )
        )
    }
}

/**
 * Width of both thumbs, the extra width added to the track background, and the thumb width
 * reported to trackPositioned.
 */
internal val TrackThumbWidth = 56.dp
internal val MaxSlideDistance = 800.dp
/**
 * Used only to work out the icon padding inside the thumb.
 */
private val IconSize = 24.dp
