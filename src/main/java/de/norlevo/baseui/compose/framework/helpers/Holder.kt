package de.norlevo.baseui.compose.framework.helpers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * A plain mutable box: writing it does not recompose.
 */
class Holder<T>(var value: T)

@Composable
fun <T> rememberValue(value: T) = remember { Holder(value) }

/**
 * A State that never changes.
 */
fun <T> staticStateOf(value: T): State<T> = object : State<T> {
    override val value = value
}
