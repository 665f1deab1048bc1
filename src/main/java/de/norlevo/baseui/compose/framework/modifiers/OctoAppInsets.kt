/*
 * Padding modifiers built from LocalOctoAppInsets, which holds pixel values. Each modifier reads
 * the insets and the current density at its own place in the composition (hence composed) and
 * converts them to dp before padding.
 */
package de.norlevo.baseui.compose.framework.modifiers

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalDensity
import de.norlevo.baseui.compose.framework.locals.LocalOctoAppInsets

/**
 * Keeps the content clear of the horizontal insets on the sides asked for.
 */
fun Modifier.octoAppInsetsPadding(left: Boolean = false, right: Boolean = false) = composed {
    val insets = LocalOctoAppInsets.current
    LocalDensity.current.run {
        // A side not asked for gets zero padding, so the default call adds none.
        padding(start = if (left) insets.left.toDp() else 0.toDp(), end = if (right) insets.right.toDp() else 0.toDp())
    }
}

fun Modifier.octoAppInsetsTopPadding() = composed {
    val insets = LocalOctoAppInsets.current
    LocalDensity.current.run { padding(top = insets.top.toDp()) }
}

fun Modifier.octoAppInsetsBottomPadding() = composed {
    val insets = LocalOctoAppInsets.current
    LocalDensity.current.run { padding(bottom = insets.bottom.toDp()) }
}
