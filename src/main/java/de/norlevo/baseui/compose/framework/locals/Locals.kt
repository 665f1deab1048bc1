package de.norlevo.baseui.compose.framework.locals

import android.graphics.Rect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection

/**
 * The window insets (system bars, cutouts) in pixels that the screen has to keep clear.
 */
val LocalOctoAppInsets = compositionLocalOf { Rect() }

/**
 * The nested scroll connection of the enclosing collapsible header, if any.
 */
val LocalNestedScrollConnection = staticCompositionLocalOf<NestedScrollConnection> { object : NestedScrollConnection {} }
