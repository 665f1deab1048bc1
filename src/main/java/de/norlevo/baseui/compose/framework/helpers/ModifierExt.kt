package de.norlevo.baseui.compose.framework.helpers

import androidx.compose.ui.Modifier

/**
 * Applies block only when condition holds.
 */
fun Modifier.thenIf(condition: Boolean, block: Modifier.() -> Modifier) = if (condition) block() else this
