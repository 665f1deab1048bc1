/*
 * Wraps Material 3's TabRow and ScrollableTabRow so callers pass an indicator that receives
 * TabPosition values instead of Material's own position type. Each tab's left and width are copied
 * across in tab order. Every other parameter goes through unchanged, with selectedIndex becoming
 * selectedTabIndex.
 */
package de.norlevo.baseui.compose.framework.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Where a tab sits in its row.
 */
data class TabPosition(val left: Dp, val width: Dp)

/**
 * Material's tab row, with the app's TabPosition handed to the indicator.
 */
@Composable
fun TabRow(
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    containerColor: Color,
    indicator: @Composable (List<TabPosition>) -> Unit,
    divider: @Composable () -> Unit,
    tabs: @Composable () -> Unit,
) = androidx.compose.material3.TabRow(
    selectedTabIndex = selectedIndex,
    modifier = modifier,
    containerColor = containerColor,
    indicator = { positions -> indicator(positions.map { TabPosition(it.left, it.width) }) },
    divider = divider,
    tabs = tabs,
)

/**
 * Uses the same position mapping as TabRow, for the scrollable row; edgePadding goes to Material
 * as the inset at the row's start and end edges.
 */
@Composable
fun ScrollableTabRow(
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    containerColor: Color,
    edgePadding: Dp,
    indicator: @Composable (List<TabPosition>) -> Unit,
    divider: @Composable () -> Unit,
    tabs: @Composable () -> Unit,
) = androidx.compose.material3.ScrollableTabRow(
    selectedTabIndex = selectedIndex,
    modifier = modifier,
    containerColor = containerColor,
    edgePadding = edgePadding,
    indicator = { positions -> indicator(positions.map { TabPosition(it.left, it.width) }) },
    divider = divider,
    tabs = tabs,
)
