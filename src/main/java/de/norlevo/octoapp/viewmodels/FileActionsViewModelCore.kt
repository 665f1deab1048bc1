/*
 * Tracks one file action at a time (copy or cut then paste, rename, download for sharing, delete)
 * as a single State flow for the UI to observe. copy and cut only record the source in
 * ReadyToPaste, and prepareRename records it in Renaming. paste and completeRename read that state
 * and hand off to doMove. doMove, download and delete each launch a coroutine in appScope, store
 * it in activeJob and cancel whatever job ran before. Each job sets Loading, updates it from
 * progress callbacks and ends in Idle, or in ReadyToShare after a download.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.DeleteFileUseCase
import de.norlevo.octoapp.base.usecase.DownloadFileUseCase
import de.norlevo.octoapp.base.usecase.MoveFileUseCase
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.sharedcommon.ext.formatAsPercent
import io.github.aakira.napier.Napier
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds one shared state and at most one running job, so starting any long action supersedes the
 * previous one.
 */
class FileActionsViewModelCore : BaseViewModelCore("") {

    enum class CopyMode {
        Copy, Move
    }

    /**
     * Exactly one state is current; a new action overwrites whatever was pending, including an
     * unfinished paste or rename.
     */
    sealed class State {
        data object Idle : State()
        data class Renaming(
            val originalName: String,
            internal val path: String,
            internal val fullOriginalName: String,
            internal val suffix: String,
            internal val instanceId: String,
        ) : State()

        data class Loading(
            val display: String = 0f.formatAsPercent(),
            val progress: Float = 0f,
        ) : State()

        data class ReadyToPaste(
            val display: String,
            internal val mode: CopyMode,
            val instanceId: String,
            internal val path: String,
        ) : State()

        data class ReadyToShare(
            val display: String,
            val localFilePath: String,
        ) : State()
    }

    private val mutableState = MutableStateFlow<State>(State.Idle)
    private val tag = "FileCopyAndMoveViewModelCore"
    private val moveUseCase = SharedBaseInjector.get().moveFileUseCase()
    private val deleteUseCase = SharedBaseInjector.get().deleteFileUseCase()
    private val downloadFileUseCase = SharedBaseInjector.get().downloadFileUseCase()
    val state: StateFlow<State> = mutableState.asStateFlow()
    /**
     * The job launched last; a newer action or cancel() cancels it.
     */
    private var activeJob: Job? = null

    fun copy(instanceId: String, path: String, display: String) {
        mutableState.value = State.ReadyToPaste(
            display = display,
            mode = CopyMode.Copy,
            instanceId = instanceId,
            path = path,
        )
    }

    fun cut(instanceId: String, path: String, display: String) {
        mutableState.value = State.ReadyToPaste(
            display = display,
            mode = CopyMode.Move,
            instanceId = instanceId,
            path = path,
        )
    }

    fun prepareRename(instanceId: String, path: String, name: String) {
        // For path "a/part.gcode" and name "part.gcode" the extension is "gcode" and the shown
        // name "part"; with no extension the suffix is empty.
        val extension = FileObject.File(path).extension ?: ""
        val displayName = name.removeSuffix(".$extension")

        mutableState.value = State.Renaming(
            originalName = displayName,
            path = path,
            fullOriginalName = name,
            suffix = extension,
            instanceId = instanceId,
        )
    }

    fun completeRename(newName: String) {
        // Ignored unless a rename was prepared first.
        val state = state.value as? State.Renaming ?: return
        // A blank suffix adds no dot; for newName " new " and suffix "gcode" the result is
        // "new.gcode".
        val suffix = state.suffix.takeIf { it.isNotBlank() }?.let { ".$it" }.orEmpty()
        val fullName = "${newName.trim()}$suffix"
        // Strips the old name to get the parent folder: "a/part.gcode" becomes "a/", so the target
        // is "a/new.gcode" on the same instance.
        val fullPath = state.path.removeSuffix(state.fullOriginalName)
        doMove(
            fromPath = state.path,
            fromInstanceId = state.instanceId,
            toPath = "$fullPath$fullName",
            toInstanceId = state.instanceId,
            mode = CopyMode.Move,
        )
    }

    fun download(instanceId: String, display: String, path: String, date: Instant) {
        // Cancels any running action so only this download reports progress into the state.
        activeJob?.cancel()
        activeJob = appScope.launch {
            try {
                mutableState.value = State.Loading()
                // Each progress value p is multiplied by 100 before formatting for display, while
                // the raw p is kept as progress; 0.5 is formatted from 50.
                val file = downloadFileUseCase.execute(
                    DownloadFileUseCase.Params(
                        file = fileObjectFromPath(path).copy(date = date),
                        instanceId = instanceId,
                        onProgress = {
                            mutableState.value = State.Loading(
                                display = (it * 100).formatAsPercent(maxDecimals = 0),
                                progress = it,
                            )
                        }
                    )
                )

                mutableState.value = State.ReadyToShare(
                    display = display,
                    localFilePath = file.localFilePath
                )
            } catch (e: CancellationException) {
                // Rethrown so a cancelled download neither logs an error nor resets the state the
                // newer action now owns.
                throw e
            } catch (e: Exception) {
                Napier.e("Failed to move file", e, tag)
                reportException(e)
                // A failed download drops back to Idle without an error state; the error is only
                // logged and reported.
                mutableState.value = State.Idle
            }
        }
    }

    fun delete(instanceId: String, path: String) {
        activeJob?.cancel()
        activeJob = appScope.launch {
            try {
                // Loading starts at the 0 default until the delete finishes.
                mutableState.value = State.Loading()
                deleteUseCase.execute(
                    DeleteFileUseCase.Params(
                        file = fileObjectFromPath(path),
                        instanceId = instanceId,
                    )
                )
            } catch (e: Exception) {
                // Failures are logged and reported but leave no trace in the state.
                Napier.e("Failed to move file", e, tag)
                reportException(e)
            } finally {
                // Idle is restored after both success and failure; a job cancelled by a newer one leaves
                // the state to it.
                if (isActive) mutableState.value = State.Idle
            }
        }
    }

    fun paste(instanceId: String, path: String) {
        // Does nothing unless copy or cut ran before.
        val state = state.value as? State.ReadyToPaste ?: return
        // The target is the destination folder with one trailing slash removed, plus the source's
        // last segment; "dest/" with source "x/y.gcode" gives "dest/y.gcode".
        doMove(
            fromPath = state.path,
            fromInstanceId = state.instanceId,
            toPath = path.removeSuffix("/") + "/" + state.path.split("/").last(),
            toInstanceId = instanceId,
            mode = state.mode
        )
    }

    /**
     * Idle is set first; the cancelled job's finally block then skips its own Idle because it is
     * no longer active.
     */
    fun cancel() {
        mutableState.value = State.Idle
        activeJob?.cancel()
    }

    private fun doMove(
        fromPath: String,
        fromInstanceId: String,
        toPath: String,
        toInstanceId: String,
        mode: CopyMode,

        ) {
        // Both source and target use the Gcode origin; copy mode keeps the source, move mode
        // removes it.
        activeJob?.cancel()
        activeJob = appScope.launch {
            try {
                mutableState.value = State.Loading()
                moveUseCase.execute(
                    MoveFileUseCase.Params(
                        file = fileObjectFromPath(fromPath),
                        newPathOrName = toPath,
                        newParentOrigin = FileOrigin.Gcode,
                        copy = mode == CopyMode.Copy,
                        destinationInstanceId = toInstanceId,
                        sourceInstanceId = fromInstanceId,
                        onProgress = {
                            mutableState.value = State.Loading(
                                display = (it * 100).formatAsPercent(maxDecimals = 0),
                                progress = it,
                            )
                        }
                    )
                )
            } catch (e: Exception) {
                Napier.e("Failed to move file", e, tag)
                reportException(e)
            } finally {
                // Idle is restored after both success and failure, which also ends a paste; a job
                // cancelled by a newer one leaves the state to it.
                if (isActive) mutableState.value = State.Idle
            }
        }
    }

    /**
     * The name is the last path segment, so "a/b.gcode" gives "b.gcode".
     */
    private fun fileObjectFromPath(path: String) = FileObject.File(
        name = path.split("/").lastOrNull() ?: "???",
        path = path,
        origin = FileOrigin.Gcode,
    )
}
