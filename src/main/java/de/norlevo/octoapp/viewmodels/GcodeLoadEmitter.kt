/*
 * Turns the active file state into G-code load states on a flow collector. The branches are
 * checked in order, so a message on the state fails the load even when a file is set, and the
 * feature flag is only consulted once a file exists. In the last branch a zero-progress Loading is
 * emitted before the repository flow is forwarded.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.source.GcodeFileDataSource
import de.norlevo.octoapp.viewmodels.GcodePreviewControlsViewModelCore.ActiveFileState
import de.norlevo.octoapp.viewmodels.GcodePreviewControlsViewModelCore.FeatureDisabledException
import de.norlevo.octoapp.viewmodels.GcodePreviewControlsViewModelCore.PrintingInaccessibleFileException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<GcodeFileDataSource.LoadState>.emitGcodeLoad(
    active: ActiveFileState,
    enabled: Boolean,
    core: GcodePreviewControlsViewModelCore,
    instanceId: String,
    largeDownloadsAllowedUntil: Instant,
) {
    when {
        active.message != null -> {
            emit(GcodeFileDataSource.LoadState.Failed(PrintingInaccessibleFileException(active.message, active.learnMoreLink)))
        }

        // Without a file, only Loading(0f) is emitted and the function returns without calling the
        // repository.
        active.file == null -> {
            emit(GcodeFileDataSource.LoadState.Loading(0f))
        }

        !enabled -> {
            emit(GcodeFileDataSource.LoadState.Failed(FeatureDisabledException()))
        }

        else -> {
            emit(GcodeFileDataSource.LoadState.Loading(0f))
            emitAll(
                core.gcodeFileRepository.loadFile(
                    instanceId,
                    active.file,
                    // Large downloads stay allowed until the given instant has passed
                    largeDownloadsAllowedUntil > Clock.System.now()
                )
            )
        }
    }
}
