/*
 * Logs a failed file load under the core's tag, then emits Ready with no file, so downstream gets
 * an empty result instead of an error.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<FlowState<FileObject?>>.onLoadError(
    e: Throwable,
    core: QuickPrintControlsViewModelCore
) {
    Napier.e(tag = core.tag, message = "Failed to load a file (2)", throwable = e)
    emit(FlowState.Ready(null))
}
