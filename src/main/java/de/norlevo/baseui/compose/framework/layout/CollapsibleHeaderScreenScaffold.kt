/*
 * Builds a screen whose header slides up out of view as its content scrolls and slides back when
 * scrolling returns to the top. The title overload wraps a title and optional subtitle into a
 * header and hands it to the general overload. The general overload stacks header, tabs and body
 * with a custom measure policy and shifts the whole stack up by a shared offset.
 * rememberNestedScroll owns that offset, keeps it between zero and minus the header's scrollable
 * height, and feeds it from two sources: a nested scroll connection that descendants get through
 * LocalNestedScrollConnection, and drags on the scaffold itself. Each measure pass writes the
 * header height back as the offset limit, and Content fades the header once the offset passes ten
 * pixels.
 */
package de.norlevo.baseui.compose.framework.layout

import android.graphics.Rect
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.zIndex
import de.norlevo.baseui.compose.framework.helpers.Holder
import de.norlevo.baseui.compose.framework.locals.LocalNestedScrollConnection
import de.norlevo.baseui.compose.framework.locals.LocalOctoAppInsets
import de.norlevo.baseui.compose.framework.modifiers.octoAppInsetsBottomPadding
import de.norlevo.baseui.compose.framework.modifiers.octoAppInsetsTopPadding
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The header is a centred column with the title, plus the subtitle below it only when it is
 * non-null; headerModifier is applied to that column before its padding.
 */
@Composable
fun CollapsibleHeaderScreenScaffold(
    headerModifier: Modifier = Modifier,
    headerBackground: Color = OctoAppTheme.colors.inputBackground,
    title: AnnotatedString,
    subtitle: AnnotatedString?,
    tabs: @Composable CollapsibleHeaderScreenScope.() -> Unit = { },
    content: @Composable CollapsibleHeaderScreenScope.() -> Unit
) {
    CollapsibleHeaderScreenScaffold(
        headerBackground = headerBackground,
        header = {
            Column(
                modifier = headerModifier.padding(
                    horizontal = OctoAppTheme.dimens.margin2,
                    vertical = OctoAppTheme.dimens.margin5
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    modifier = Modifier.padding(bottom = OctoAppTheme.dimens.margin1),
                    color = OctoAppTheme.colors.darkText,
                    textAlign = TextAlign.Center,
                    style = OctoAppTheme.typography.titleBig,
                )
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        color = OctoAppTheme.colors.lightText,
                        textAlign = TextAlign.Center,
                        style = OctoAppTheme.typography.base,
                    )
                }
            }
        },
        tabs = tabs,
        content = content
    )
}

@Composable
fun CollapsibleHeaderScreenScaffold(
    headerBackground: Color = OctoAppTheme.colors.inputBackground,
    header: @Composable () -> Unit,
    tabs: @Composable CollapsibleHeaderScreenScope.() -> Unit = {},
    content: @Composable CollapsibleHeaderScreenScope.() -> Unit
) {
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        // This state is shared by the nested scroll and the scope object. Reading its value here
        // means a change recomposes and rebuilds the scroll scope with the new keepAlwaysCollapsed
        // flag.
        val isScopeCollapsedState = remember { mutableStateOf(false) }
        val nestedScroll = rememberNestedScroll(isScopeCollapsedState.value)
        // Keyed on nestedScroll, so a new scope object is made whenever rememberNestedScroll
        // returns a new one, which happens when the collapsed flag flips.
        val scope = remember(nestedScroll) { CollapsibleHeaderScreenScopeImpl(nestedScroll, isScopeCollapsedState) }
        val insets = LocalOctoAppInsets.current
        // Drags anywhere on the scaffold, including the header, go through consumeScroll. The
        // offset lambda reads the state at placement, so the stack moves up without recomposing,
        // and the clip hides what slides above the top.
        val mod = Modifier
            .background(OctoAppTheme.colors.windowBackground)
            .octoAppInsetsBottomPadding()
            .clip(RectangleShape)
            .scrollable(orientation = Orientation.Vertical, state = rememberScrollableState(nestedScroll::consumeScroll))
            .offset { IntOffset(0, nestedScroll.offset.toInt()) }
        // The policy writes the header's scrollable height into maxOffset during each measure
        // pass; it is rebuilt when the insets or the scroll scope change.
        val measurePolicy = remember(insets, nestedScroll) {
            MeasurePolicy { measurables, constraints ->
                measurePolicy(measurables, constraints, insets) { nestedScroll.maxOffset = it.toFloat() }
            }
        }
        val composable: @Composable () -> Unit = {
            CompositionLocalProvider(LocalNestedScrollConnection provides nestedScroll.connection) {
                // canScrollBack is true once the stack has moved up more than 10 pixels; Content
                // uses it to fade the header and passes it to the scroll edge.
                Content(
                    headerBackground = headerBackground,
                    tabs = { tabs(scope) },
                    header = header,
                    canScrollBack = {
                        nestedScroll.offset < -10f
                    },
                    content = {
                        content(scope)
                    }
                )
            }
        }

        Layout(composable, mod, measurePolicy)
    }
}

@Composable
private fun Preview() {
    OctoAppThemeForPreview {

    }
}

@Composable
private fun Content(
    headerBackground: Color = OctoAppTheme.colors.inputBackground,
    header: @Composable () -> Unit,
    tabs: @Composable () -> Unit,
    content: @Composable () -> Unit,
    canScrollBack: () -> Boolean,
) {
    // derivedStateOf recomposes only when the 10-pixel threshold is crossed, not on every change
    // of the offset.
    val showBackground by remember { derivedStateOf { !canScrollBack() } }
    val alpha by animateFloatAsState(if (showBackground) 1f else 0f)
    // The alpha layer sits inside the background modifier, so the header's content fades while its
    // background colour stays. zIndex 100 keeps it drawn above the tabs (50) and the body (10),
    // which slide beneath it.
    Box(
        modifier = Modifier
            .background(headerBackground)
            .graphicsLayer { this.alpha = alpha }
            .zIndex(100f)
            .octoAppInsetsTopPadding()
            .layoutId(headerLayoutId),
        contentAlignment = Alignment.Center,
    ) {
        header()
    }

    // The tabs box is tagged with the header id too, so the measure policy treats it like a
    // header: it is measured with free height and counted when sizing the body.
    Box(
        modifier = Modifier
            .background(headerBackground)
            .layoutId(headerLayoutId)
            .zIndex(50f),
        contentAlignment = Alignment.TopStart,
    ) {
        tabs()
    }

    // fillMaxSize here meets the exact height the measure policy gives the body, so this box
    // always takes that height.
    Box(
        modifier = Modifier
            .background(OctoAppTheme.colors.windowBackground)
            .fillMaxSize()
            .zIndex(10f)
            .layoutId(bodyLayoutId),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        ScrollEdge({ canScrollBack() }, Alignment.TopCenter)
    }
}

/**
 * Holds the same string as headerLayoutId, so a child tagged with either id is treated alike by
 * the measure policy.
 */
private const val tabLayoutId = "header"
private const val headerLayoutId = "header"
private const val bodyLayoutId = "body"

// Stacks all children vertically; the body takes the height left below the header.
private fun MeasureScope.measurePolicy(
    measurables: List<Measurable>,
    constraints: Constraints,
    insets: Rect,
    setMaxOffset: (Int) -> Unit,
): MeasureResult {
    // Holds the height of the most recent header-id child; with Content's child order, this is the
    // tabs' height by the time the body is measured.
    var height = 0
    val layoutMeasurable = measurables.map {
        // Example: maxHeight 2000, top inset 80 and tabs 120 give a body of exactly 1800. A header
        // of 400 sets maxOffset to 320. Shifted up by 320, the tabs sit at 80 and the body spans
        // 200 to 2000, filling the screen when fully collapsed.
        val mHeight = if (it.layoutId == bodyLayoutId) constraints.maxHeight - height - insets.top else 0
        val pHeight = if (it.layoutId == bodyLayoutId) mHeight else constraints.maxHeight
        // Every child is forced to full width; non-body children may take any height from zero up
        // to the maximum.
        val placeable = it.measure(
            constraints.copy(
                minHeight = mHeight,
                maxHeight = pHeight,
                minWidth = constraints.maxWidth
            )
        )
        if (it.layoutId == headerLayoutId) {
            height = placeable.height
        }
        placeable
    }
    // The first header-id child is the header box, whose height includes the top inset padding.
    // Subtracting the inset leaves the distance it can scroll before the tabs reach the inset.
    setMaxOffset(layoutMeasurable[measurables.indexOfFirst { it.layoutId == headerLayoutId }].height - insets.top)
    return layout(constraints.maxWidth, constraints.maxHeight) {
        // Children are placed one under another in list order, each at the sum of the heights
        // before it.
        layoutMeasurable.fold(0, { i, it ->
            it.place(0, i)
            i + it.height
        })
    }

}

@Composable
fun rememberNestedScroll(keepAlwaysCollapsed: Boolean): NestedScrollScope {
    val lastPreFling = remember { Holder(0L) }
    // The offset runs from 0 (expanded) down to -maxOffset (collapsed). Both values are saveable,
    // so they survive recreation, and maxOffset stays at 1 until the first measure pass writes the
    // real value.
    val offsetState = rememberSaveable { mutableFloatStateOf(0f) }
    val maxOffsetState = rememberSaveable { mutableFloatStateOf(1f) }
    val nestedScrollConnection = object : NestedScrollConnection {
        // The header takes upward scroll before the child sees it. Example: maxOffset 200, offset
        // -150 and available -80 consume 50, pin the offset at -200 and leave -30 for the child.
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            return if (available.y < 0) {
                val consumable = (maxOffsetState.floatValue - abs(offsetState.floatValue)).coerceAtMost(abs(available.y))
                offsetState.floatValue -= consumable
                lastPreFling.value = System.currentTimeMillis()
                Offset(0f, -consumable)
            } else Offset.Zero
        }

        // An upward fling while the header is not fully collapsed is spent animating it to
        // collapsed; otherwise the default consumes nothing.
        override suspend fun onPreFling(available: Velocity): Velocity = if (available.y < 0 && offsetState.floatValue > -maxOffsetState.floatValue) {
            animateOffsetWithVelocity(available = available, targetValue = -maxOffsetState.floatValue)
        } else {
            super.onPreFling(available)
        }

        // Downward scroll left over after the child has scrolled reopens the header. Example:
        // offset -120 with 50 available moves to -70 and consumes 50; at offset 0 nothing is
        // taken.
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset = if (available.y > 0) {
            val consumable = (abs(offsetState.floatValue)).coerceAtMost(abs(available.y))
            offsetState.floatValue += consumable
            Offset(0f, consumable)
        } else Offset.Zero

        // A downward fling the child could not use animates the header fully open.
        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = if (available.y > 0f) {
            animateOffsetWithVelocity(available = available, targetValue = 0f)
        } else {
            super.onPostFling(consumed, available)
        }

        // Runs a spring from the current offset toward the target, bounded to the valid offset
        // range and seeded with the fling velocity, writing each frame into the offset state. The
        // velocity reported as consumed is the fling minus whatever velocity remains when the
        // animation ends, for instance on hitting a bound.
        private suspend fun animateOffsetWithVelocity(available: Velocity, targetValue: Float): Velocity {
            val animatable = Animatable(offsetState.floatValue)
            animatable.updateBounds(-maxOffsetState.floatValue, 0f)
            val selectedVelocity = available.y
            val endState = animatable.animateTo(targetValue = targetValue, initialVelocity = selectedVelocity, animationSpec = spring()) {
                offsetState.floatValue = this.value
            }
            val remainingSpeed = (endState.endState.velocity)
            return available.copy(y = available.y - remainingSpeed)
        }
    }

    // Also keyed on maxOffset, so a collapsed-only screen re-pins to the new limit whenever a
    // measure pass changes it.
    LaunchedEffect(keepAlwaysCollapsed, maxOffsetState.floatValue) {
        if (keepAlwaysCollapsed) offsetState.floatValue = -maxOffsetState.floatValue
    }

    val coroutineScope = rememberCoroutineScope()
    // Rebuilt only when the collapsed flag changes. offset and maxOffset delegate to the shared
    // states, so a rebuilt scope keeps the same position.
    return remember(keepAlwaysCollapsed) {

        object : NestedScrollScope {

            override val connection: NestedScrollConnection = nestedScrollConnection

            override var offset by offsetState

            override var maxOffset by maxOffsetState

            override fun collapse(animationSpec: AnimationSpec<Float>?) {
                animateToTarget(-maxOffset, animationSpec)
            }

            /**
             * Returns how much of a drag delta was used. With keepAlwaysCollapsed, the whole delta
             * is reported as consumed and nothing moves; otherwise positive deltas expand through
             * onPostScroll and negative ones collapse through onPreScroll.
             */
            override fun consumeScroll(delta: Float) = if (keepAlwaysCollapsed) delta else if (delta > 0f) {
                nestedScrollConnection.onPostScroll(
                    available = Offset(0f, delta),
                    consumed = Offset.Zero,
                    source = NestedScrollSource.Drag
                ).y
            } else {
                nestedScrollConnection.onPreScroll(Offset(0f, delta), source = NestedScrollSource.Drag).y
            }

            override fun expand(animationSpec: AnimationSpec<Float>?) {
                animateToTarget(0f, animationSpec)
            }

            /**
             * Does nothing on collapsed-only screens. Otherwise it launches the given spec, or a
             * default spring, from the current offset and writes each frame back, so the layout
             * follows the animation.
             */
            private fun animateToTarget(target: Float, animationSpec: AnimationSpec<Float>?) {
                if (keepAlwaysCollapsed) return
                coroutineScope.launch {
                    Animatable(offsetState.floatValue).animateTo(target, animationSpec ?: spring()) {
                        offsetState.floatValue = value
                    }
                }
            }
        }
    }
}
