/*
 * Turns each touch gesture into a swipe confirmation. On the first press it opens the confirmation
 * through the scope, using the stored center position, icon, description, direction, color and
 * callback. It then relays that pointer's horizontal drag to the scope's drag event manager as
 * start, moves and end.
 */
package de.norlevo.baseui.common.controls

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.LayoutDirection

class SwipeConfirmationGestureHandler(
    private val swipeScope: SwipeConfirmationScope,
    private val icon: Int,
    private val description: Int,
    private val usedLayoutDirection: LayoutDirection,
    private val color: Color,
    private val onSwipe: () -> Unit,
    private val centerInWindow: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Every gesture opens the swipe confirmation and feeds the horizontal drag into it
        awaitEachGesture {
            // Presses already consumed by other handlers are skipped.
            val down = awaitFirstDown(requireUnconsumed = true)
            // The center is read at press time, so later updates apply from the next gesture on.
            swipeScope.confirm(
                centerInWindow.value,
                icon,
                description,
                usedLayoutDirection,
                color,
                onSwipe,
            )
            swipeScope.dragEventManager.onDragStart()
            // Only the pointer that started the gesture is followed.
            horizontalDrag(pointerId = down.id) {
                swipeScope.dragEventManager.onDrag(it)
            }
            // Runs whether the drag ended by lifting or by cancellation, since the result of
            // horizontalDrag is ignored.
            swipeScope.dragEventManager.onDragEnd()
        }
    }
}
