/*
 * Replaces the state's file with the given one, but a null argument keeps the current file rather
 * than clearing it.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.viewmodels.GcodePreviewControlsViewModelCore.ActiveFileState

internal fun activeFileWithFile(
    state: ActiveFileState,
    file: FileReference.File?,
): ActiveFileState = state.copy(file = file ?: state.file)
