package de.norlevo.baseui.compose.framework.components

/**
 * Shows dialogs and snackbars for code outside the composition and waits for the user's answer.
 */
interface DialogProvider {
    suspend fun show(dialogMessage: DialogMessage): DialogResult
    suspend fun show(snackbarMessage: SnackbarMessage): SnackbarResult
}

sealed class DialogMessage {
    data class Confirmation(
        val title: String?,
        val message: String,
        val positiveButton: String,
        val negativeButton: String? = null,
        val neutralButton: String? = null,
    ) : DialogMessage()

    data class Error(
        val throwable: Throwable,
        val offerSupport: Boolean = true,
    ) : DialogMessage()
}

enum class DialogResult {
    Confirmed, Cancelled, Neutral, Dismissed
}
