package de.norlevo.baseui.compose.framework.layout

import androidx.compose.runtime.Composable

/**
 * Collects the items of an AnimatedFlowRow; each key must be unique.
 */
interface AnimatedFlowRowScope {
    fun item(key: Any, content: @Composable () -> Unit)
}
