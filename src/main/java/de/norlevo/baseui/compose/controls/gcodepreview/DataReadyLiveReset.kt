/*
 * Waits five seconds, then clears the live flag it was given.
 */
package de.norlevo.baseui.compose.controls.gcodepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun dataReadyLiveReset(isLive: MutableState<Boolean>) {
    delay(5000)
    isLive.value = false
}
