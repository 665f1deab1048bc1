/*
 * Returns the given state when the view is exposed, otherwise an ActiveFileState built from two
 * nulls.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.viewmodels.GcodePreviewControlsViewModelCore.ActiveFileState

internal fun activeFileOrEmpty(
    state: ActiveFileState,
    exposeView: Boolean,
): ActiveFileState = if (exposeView) {
    state
} else ActiveFileState(null, null)
