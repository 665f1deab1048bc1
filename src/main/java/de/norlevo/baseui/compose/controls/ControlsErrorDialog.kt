package de.norlevo.baseui.compose.controls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import de.norlevo.baseui.compose.framework.components.OctoErrorDialog
import kotlinx.coroutines.flow.Flow

/**
 * Shows the errors of a control's actions in an error dialog, the latest one until dismissed.
 */
@Composable
fun ControlsErrorDialog(errors: Flow<Throwable>) {
    val error = remember { mutableStateOf<Throwable?>(null) }
    LaunchedEffect(errors) { errors.collect { error.value = it } }
    error.value?.let { OctoErrorDialog(throwable = it) { error.value = null } }
}
