package de.norlevo.baseui.common.controls

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The thumb of the swipe track: [offset] runs from [min] (under the button) to [max] (the end of
 * the track). A drag begun on the button ends in [onConfirmed] at once; one on the track shows the
 * check first ([onDragConfirmed]).
 */
class DragEventManager(
    private val scope: CoroutineScope,
    private val onConfirmed: () -> Unit = {},
    internal val onDragConfirmed: () -> Unit = {},
) {
    var min by mutableFloatStateOf(0f)
    var max by mutableFloatStateOf(0f)
    var offset by mutableFloatStateOf(0f)
    var confirmed by mutableStateOf(false)
    internal var direction = 1f
    val progress get() = if (max > min) (offset - min) / (max - min) else 0f

    fun onDragStart() {
        confirmed = false
        offset = min
    }

    fun onDrag(change: PointerInputChange) {
        offset = (offset + change.positionChangeIgnoreConsumed().x * direction).coerceIn(min, max.coerceAtLeast(min))
    }

    fun onDragEnd() {
        if (reachedEnd()) onConfirmed()
    }

    // The end counts from 90 % on; short of it the thumb goes back
    internal fun reachedEnd(): Boolean {
        confirmed = progress >= 0.9f
        if (confirmed) offset = max else scope.launch { dragCancelled(this@DragEventManager) }
        return confirmed
    }
}

/**
 * Shows the check for a moment (not under TalkBack or in UI tests), then runs the confirmed action
 * and closes the track.
 */
suspend fun confirmDrag(useTalkback: Boolean, swipeConfirmation: MutableState<SwipeConfirmation?>) {
    if (!useTalkback) delay(400)
    swipeConfirmation.value?.then?.invoke()
    swipeConfirmation.value = null
}

fun dragEnded(dragEventManager: DragEventManager) {
    if (dragEventManager.reachedEnd()) dragEventManager.onDragConfirmed()
}

suspend fun dragCancelled(dragEventManager: DragEventManager) =
    animate(dragEventManager.offset, dragEventManager.min) { value, _ -> dragEventManager.offset = value }

fun dragChanged(dragEventManager: DragEventManager, change: PointerInputChange) = dragEventManager.onDrag(change)

/**
 * Places the track: the thumb starts under the button (its centre in the window) and may slide to
 * the end of the track, at most [MaxSlideDistance]. Positions count from the start of the layout
 * direction.
 */
fun trackPositioned(
    dragEventManager: DragEventManager,
    model: SwipeConfirmation,
    density: Density,
    padding: Dp,
    coordinates: LayoutCoordinates,
    infoOffsetX: Float,
) {
    val paddingPx = with(density) { padding.toPx() }
    val width = coordinates.size.width.toFloat()
    val end = width - paddingPx - infoOffsetX
    val rtl = model.layoutDirection == LayoutDirection.Rtl
    val x = if (model.centerInWindow.isUnspecified) 0f else coordinates.windowToLocal(model.centerInWindow).x
    dragEventManager.direction = if (rtl) -1f else 1f
    dragEventManager.min = ((if (rtl) width - x else x) - infoOffsetX / 2).coerceIn(paddingPx, end.coerceAtLeast(paddingPx))
    dragEventManager.max = end.coerceAtMost(dragEventManager.min + with(density) { MaxSlideDistance.toPx() })
    dragEventManager.offset = dragEventManager.offset.coerceIn(dragEventManager.min, dragEventManager.max.coerceAtLeast(dragEventManager.min))
}
