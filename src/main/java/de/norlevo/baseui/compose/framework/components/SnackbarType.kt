/*
 * Gives the three tones a snackbar message can carry.
 */
package de.norlevo.baseui.compose.framework.components

enum class SnackbarType {
    Neutral,
    Positive,
    Negative,
}
