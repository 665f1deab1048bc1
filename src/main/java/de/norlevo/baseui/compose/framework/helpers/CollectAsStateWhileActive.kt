package de.norlevo.baseui.compose.framework.helpers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.Flow

/**
 * Collects the flow only while the screen is started, keeping the last value while it is not.
 */
@Composable
fun <T> Flow<T>.collectAsStateWhileActive(initial: T, key: Any? = null): State<T> = key(key) {
    collectAsStateWithLifecycle(initialValue = initial)
}
