package de.norlevo.baseui.common.controls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Lets a scrolling list tell the controls screen whether its toolbar should show.
 */
class ControlsToolbarConnection {
    var shouldShow by mutableStateOf(true)
}

val LocalControlsToolbarConnection = staticCompositionLocalOf { ControlsToolbarConnection() }
