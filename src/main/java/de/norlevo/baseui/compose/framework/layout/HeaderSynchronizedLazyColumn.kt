/*
 * Wraps a lazy column or a fixed-column lazy grid so that its scroll position drives the controls
 * toolbar and edge indicators at the top and bottom. Each list variant appends a keyed footer
 * spacer and hands HeaderSynchronizedScrollBox three lambdas that read its scroll state. The box
 * turns those reads into derived states and pushes the header state into the toolbar connection
 * taken from the composition local. It also overlays a ScrollEdge at each end: the top edge
 * appears once the list leaves the top, and the bottom edge stays shown while the footer is off
 * screen.
 */
package de.norlevo.baseui.compose.framework.layout

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.common.controls.LocalControlsToolbarConnection
import de.norlevo.baseui.compose.theme.OctoAppTheme

/**
 * Lambdas rather than plain values are passed, so the box reads list state inside derivedStateOf
 * and recomposes only when a derived result changes.
 */
@Composable
fun HeaderSynchronizedLazyColumn(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    contentPadding: PaddingValues = PaddingValues(
        top = OctoAppTheme.dimens.margin6,
        start = OctoAppTheme.dimens.margin2,
        end = OctoAppTheme.dimens.margin2,
        bottom = OctoAppTheme.dimens.margin2,
    ),
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit
) = HeaderSynchronizedScrollBox(
    firstVisibleItemIndex = { state.firstVisibleItemIndex },
    firstVisibleItemScrollOffset = { state.firstVisibleItemScrollOffset },
    footerVisible = { state.layoutInfo.visibleItemsInfo.lastOrNull()?.key == FooterKey },
    contentPadding = contentPadding,
) {
    // The caller's modifier goes on the list itself, not on the wrapping box.
    LazyColumn(
        modifier = modifier.testTag("controls:scroller"),
        state = state,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
    ) {
        // User items come first so the footer is the final item, and footerVisible compares only
        // the last visible key, so the bottom edge hides once this spacer is laid out.
        content(this)
        // Trailing item used to detect when the end of the list is reached
        item(
            key = FooterKey,
        ) {
            Spacer(modifier = Modifier.height(OctoAppTheme.dimens.margin2))
        }
    }
}

@Composable
fun HeaderSynchronizedLazyVerticalGrid(
    modifier: Modifier = Modifier,
    columnCount: Int,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    contentPadding: PaddingValues = PaddingValues(
        top = OctoAppTheme.dimens.margin6,
        start = OctoAppTheme.dimens.margin2,
        end = OctoAppTheme.dimens.margin2,
        bottom = OctoAppTheme.dimens.margin2
    ),
    horizontalPadding: Dp = OctoAppTheme.dimens.margin2,
    state: LazyGridState = rememberLazyGridState(),
    content: LazyGridScope.() -> Unit,
) = HeaderSynchronizedScrollBox(
    firstVisibleItemIndex = { state.firstVisibleItemIndex },
    firstVisibleItemScrollOffset = { state.firstVisibleItemScrollOffset },
    footerVisible = { state.layoutInfo.visibleItemsInfo.lastOrNull()?.key == FooterKey },
    contentPadding = contentPadding,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(columnCount),
        modifier = modifier.testTag("controls:scroller"),
        state = state,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
        horizontalArrangement = Arrangement.spacedBy(horizontalPadding),
    ) {
        // The footer's span of columnCount gives it a row of its own, so it becomes the last
        // visible item only once that final row is reached.
        content(this)
        // Trailing full-width item used to detect when the end of the grid is reached
        item(
            key = FooterKey,
            span = { GridItemSpan(columnCount) },
        ) {
            Spacer(modifier = Modifier.height(OctoAppTheme.dimens.margin2))
        }
    }
}

@Composable
fun HeaderSynchronizedScrollBox(
    firstVisibleItemIndex: () -> Int,
    firstVisibleItemScrollOffset: () -> Int,
    footerVisible: () -> Boolean,
    contentPadding: PaddingValues = PaddingValues(),
    content: @Composable BoxScope.() -> Unit
) {
    val connection = LocalControlsToolbarConnection.current
    val density = LocalDensity.current
    // Pixel threshold for headerVisible, so the toolbar stays shown while the first item is
    // scrolled by less than the theme's margin3.
    val linePx = with(density) { OctoAppTheme.dimens.margin3.toPx() }
    // Both conditions matter: at index 1 with offset 5 the first item has left the screen, so
    // headerVisible is false even though the offset is small.
    val headerVisible by remember { derivedStateOf { firstVisibleItemIndex() == 0 && firstVisibleItemScrollOffset() < linePx } }
    // Uses a fixed 20 px, not dp: at index 0, an offset of 15 keeps nearTop true and hides the top
    // edge, while an offset of 25 shows it.
    val nearTop by remember(density, contentPadding) { derivedStateOf { firstVisibleItemIndex() == 0 && firstVisibleItemScrollOffset() < 20 } }
    val footerVisibleState by remember(contentPadding, density) { derivedStateOf { footerVisible() } }
    // Show the controls toolbar only while the top of the list is in view
    LaunchedEffect(headerVisible) { connection.shouldShow = headerVisible }
    // The clip stops the light-theme edges, which are offset outside the box, from drawing beyond
    // it, so only their shadow falls onto the content.
    Box(modifier = Modifier.clip(RectangleShape), contentAlignment = Alignment.TopStart) {
        content()
        // The edges are added after the content, so they draw over the list.
        ScrollEdge({ !nearTop }, Alignment.TopCenter)
        ScrollEdge({ !footerVisibleState }, Alignment.BottomCenter)
    }
}

/**
 * In dark theme this draws a 2 dp line that grows from the center. In light theme a 10 dp box
 * pushed 10 dp outside the parent casts its shadow inward, with 10 dp elevation at the bottom and
 * 3 dp at the top.
 */
@Composable
fun BoxScope.ScrollEdge(visible: () -> Boolean, alignment: Alignment) {
    // visible is invoked here, so this scope reads the derived state and recomposes when it flips.
    AnimatedVisibility(
        visible = visible(),
        modifier = Modifier
            .fillMaxWidth()
            .align(alignment),
        enter = fadeIn().let {
            if (isSystemInDarkTheme()) {
                it + expandHorizontally(expandFrom = Alignment.CenterHorizontally)
            } else {
                it
            }
        },
        exit = fadeOut().let {
            if (isSystemInDarkTheme()) {
                it + shrinkHorizontally(shrinkTowards = Alignment.CenterHorizontally)
            } else {
                it
            }
        },
    ) {
        if (isSystemInDarkTheme()) {
            Box(
                modifier = Modifier
                    .height(2.dp)
                    .background(OctoAppTheme.colors.inputBackground)
                    .fillMaxWidth()
            )
        } else {
            Box(
                modifier = Modifier
                    .height(10.dp)
                    .offset(y = if (alignment == Alignment.BottomCenter) 10.dp else (-10).dp)
                    .shadow(elevation = if (alignment == Alignment.BottomCenter) 10.dp else 3.dp)
                    .fillMaxWidth()
            )
        }
    }
}

/**
 * Shared by both footer items and both footerVisible checks; a content item using the same key
 * would also match those checks.
 */
private const val FooterKey = "footer"
