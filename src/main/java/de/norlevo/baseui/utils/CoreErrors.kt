package de.norlevo.baseui.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import de.norlevo.baseui.compose.framework.components.OctoErrorDialog

/**
 * Shows the errors the view model's core reports, the latest in an error dialog.
 */
@Composable
fun CoreErrors(viewModel: ViewModelWithCore) {
    val error = remember { mutableStateOf<Throwable?>(null) }
    LaunchedEffect(viewModel) { viewModel.core.errors.collect { error.value = it } }
    error.value?.let { OctoErrorDialog(throwable = it, onDismissRequest = { error.value = null }) }
}
