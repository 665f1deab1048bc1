/*
 * Holds the text, optional action label, duration and tone of one snackbar.
 */
package de.norlevo.baseui.compose.framework.components

import androidx.compose.material3.SnackbarDuration

data class SnackbarMessage(
    val message: String,
    val actionLabel: String?,
    val duration: SnackbarDuration,
    val type: SnackbarType,
)
