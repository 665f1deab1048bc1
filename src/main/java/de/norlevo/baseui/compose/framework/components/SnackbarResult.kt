/*
 * Tells whether a snackbar ended through its action or by dismissal.
 */
package de.norlevo.baseui.compose.framework.components

enum class SnackbarResult {
    Actioned,
    Dismissed
}
