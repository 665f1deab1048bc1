/*
 * Lays out keyed children left to right, wrapping to a new row when the remaining width runs out.
 * It slides items whose position changes to their new place and fades in items that are added
 * later. The measure policy computes each child's offset, stores it per key in currentOffsets and,
 * on a change, starts a translation Animatable that the child's graphicsLayer reads. Children are
 * registered through AnimatedFlowRowScope.item and wrapped in a keyed Box tagged with layoutId, so
 * measure can match each placeable to its key. A LaunchedEffect drops state for keys that vanished
 * and drives the alpha animations.
 */
package de.norlevo.baseui.compose.framework.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * mainAxisSpacing is the gap between items in a row and crossAxisSpacing the gap between rows.
 * content runs on every composition of the Layout to collect the items in call order.
 */
@Composable
fun AnimatedFlowRow(
    modifier: Modifier = Modifier,
    mainAxisSpacing: Dp = 0.dp,
    crossAxisSpacing: Dp = 0.dp,
    content: AnimatedFlowRowScope.() -> Unit
) {
    // Last laid-out position per key. A missing entry means the key is being laid out for the
    // first time, so it gets no move animation.
    val currentOffsets = remember { mutableStateMapOf<Any?, Offset>() }
    val animations = remember { mutableStateMapOf<Any?, Animatable<Offset, AnimationVector2D>>() }
    val alpha = remember { mutableStateMapOf<Any?, Animatable<Float, AnimationVector1D>>() }

    val scope = rememberCoroutineScope()
    // Starting alpha for keys seen for the first time. It is 1 until the effect below sets it to 0
    // after 100 ms, so only items added after that fade in from transparent.
    val fadeIn = remember { mutableStateOf(1f) }

    // The policy captures the state maps and is rebuilt only when the spacings or the coroutine
    // scope change.
    val measurePolicy = remember(mainAxisSpacing, crossAxisSpacing, scope) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                // minWidth is reset to 0 so children may be narrower than the row's minimum width.
                val placeables = measurables.map {
                    // Be aware that this consumes measurable, so we have to use the placeable later
                    it.layoutId to it.measure(constraints.copy(minWidth = 0))
                }

                var positions = emptyList<Pair<Any?, IntOffset>>()

                val maxWidth = constraints.maxWidth
                val mainSpacing = mainAxisSpacing.roundToPx()
                val crossSpacing = crossAxisSpacing.roundToPx()

                var x = 0
                var y = 0
                var maxHeight = 0
                var maxRemainingWidth = maxWidth

                // Example with maxWidth 100, spacing 10 and widths 40, 40, 30: the first item gets
                // x 0 (remaining 50), the second x 50 (remaining 0), and the third wraps because 0
                // - 30 is not above 0. An item that exactly fills the remaining space also wraps,
                // since the check is strict.
                placeables.forEach { w ->
                    if (maxRemainingWidth - w.second.width > 0) {
                        // Place it next to last one
                        x = maxWidth - maxRemainingWidth
                        maxRemainingWidth -= w.second.width + mainSpacing
                        // maxHeight holds the lowest bottom edge so far, in absolute y, and later
                        // becomes the layout height.
                        maxHeight = (w.second.height + y).coerceAtLeast(maxHeight)

                        positions = positions.plus(
                            w.first to IntOffset(x, y)
                        )
                    } else {
                        // Next line
                        y = if (maxHeight == 0) {
                            0
                        } else {
                            maxHeight + crossSpacing
                        }
                        x = 0
                        maxHeight = y + w.second.height
                        maxRemainingWidth = maxWidth - w.second.width - mainSpacing
                        positions = positions.plus(w.first to IntOffset(x, y))
                    }
                }

                positions.forEach {
                    // This will trigger a re-layout of this view, but that is OK.
                    val newPos = Offset(it.second.x.toFloat(), it.second.y.toFloat())
                    val old = currentOffsets[it.first]
                    currentOffsets[it.first] = newPos
                    if (old != null) {
                        // View is here already, animate if its position changed.
                        if (old.toIntOffset() != newPos.toIntOffset()) {
                            val v = animations.getOrPut(it.first) {
                                Animatable(Offset.Zero, Offset.VectorConverter)
                            }
                            // The delta places the item visually at its old spot. For example, old
                            // (50,0) and new (0,20) give (50,-20), and the spring then moves it to
                            // zero offset, which is its new place.
                            val delta = old - newPos

                            scope.launch {
                                // Move to old position.
                                v.snapTo(delta)
                                // Then back to zero.
                                v.animateTo(Offset.Zero, spring())
                            }
                        }
                    }
                }

                // The width is always the maximum constraint, whatever the rows actually use.
                return layout(constraints.maxWidth, maxHeight) {
                    placeables.forEach { item ->
                        positions.find {
                            it.first == item.first
                        }?.let {
                            item.second.place(it.second)
                        }
                    }
                }
            }
        }
    }

    Layout(
        modifier = modifier,
        measurePolicy = measurePolicy,
        content = {
            val keys = ArrayList<Pair<Any, @Composable () -> Unit>>()

            val scope = object : AnimatedFlowRowScope {
                override fun item(key: Any, content: @Composable () -> Unit) {
                    // A repeated key throws IllegalArgumentException while the content is
                    // composed.
                    require(keys.none { it.first == key }) {
                        "Key $key was already used but must be unique"
                    }
                    keys.add(key to content)
                }
            }
            scope.content()

            keys.forEach {
                val key = it.first
                val content = it.second

                // Keyed, so an item keeps its state when others come before it
                key(key) { Box(
                    modifier = Modifier
                        .layoutId(key)
                        .graphicsLayer {
                            // Reading Animatable values inside graphicsLayer redraws the layer as
                            // they change, without relayout or recomposition.
                            val base = animations[key]?.value?.toIntOffset() ?: IntOffset.Zero
                            // The alpha entry is created on first draw. Adding it changes
                            // alpha.keys, which restarts the LaunchedEffect below.
                            val a = alpha.getOrPut(key) {
                                Animatable(fadeIn.value, Float.VectorConverter)
                            }
                            this.alpha = a.value
                            this.translationX = base.x.toFloat()
                            this.translationY = base.y.toFloat()
                        }

                ) {
                    content()
                } }
            }

            val keySet: Set<Any> = keys.map { it.first }.toSet()

            LaunchedEffect(key1 = alpha.keys.toList(), key2 = keySet) {
                launch {
                    delay(100)
                    fadeIn.value = 0F
                }

                // Alpha and position state of removed keys is dropped, so a key that returns is
                // treated as new.
                val toBeRemoved = alpha.keys - keySet
                toBeRemoved.forEach {
                    alpha.remove(it)
                }

                val toBeRemovedOffsets = currentOffsets.keys - keySet
                toBeRemovedOffsets.forEach {
                    currentOffsets.remove(it)
                }

                // Wait briefly while position animations are running
                if (animations.isNotEmpty() && animations.values.any { it.isRunning }) {
                    delay(100)
                }

                // Every alpha still below 1 is animated to 1 in its own child coroutine.
                alpha.entries.forEach {
                    // Only items below full alpha animate. Items already at full alpha are left as they are.
                    if (it.value.value < 1F) {
                        launch {
                            it.value.animateTo(1f)
                        }
                    }
                }
            }
        }
    )
}

@Preview
@Composable
private fun Preview() {
    OctoAppThemeForPreview {
        // Tapping the button keeps only words longer than 3 characters (elephant, camera, alice).
        // The remaining items shift position and animate.
        var items by remember { mutableStateOf(listOf("foo", "bar", "elephant", "cat", "camera", "alice", "bob")) }
        Column {
            Button(
                onClick = {
                    items = items.filter { it.length > 3 }
                }
            ) {
                Text("shuffle")
            }

            AnimatedFlowRow {
                items.forEach { text ->
                    item(key = text) {
                        Box(
                            modifier = Modifier
                                .padding(4.dp)
                                .background(Color.Red)
                        ) {
                            Text(
                                modifier = Modifier
                                    .padding(4.dp),
                                text = text,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Converts by truncation toward zero, so 12.7 becomes 12 and -0.5 becomes 0.
 */
private fun Offset.toIntOffset() = IntOffset(x.toInt(), y.toInt())
