/*
 * Applies the edited percentage value to the device at index, then resets the status override, the
 * editing flag and the loading flag even when applying fails or is cancelled.
 */
package de.norlevo.baseui.compose.controls.powerdevices

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend fun applyPercentageValue(
    setLoading: (Boolean) -> Unit,
    applyValue: suspend (Int, Float) -> Unit,
    index: Int,
    setStatusOverride: (String?) -> Unit,
    targetValue: MutableFloatState,
    editing: MutableState<Boolean>,
) {
    try {
        setLoading(true)
        applyValue(index, targetValue.floatValue)
        // Keeps the loading state up for one more second after applyValue returns.
        delay(1.seconds)
    } finally {
        setStatusOverride(null)
        editing.value = false
        setLoading(false)
    }
}
