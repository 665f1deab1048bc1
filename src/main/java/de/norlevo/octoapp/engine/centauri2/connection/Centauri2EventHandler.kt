/*
 * Tracks a Centauri2 printer's connection and status and turns them into engine events. After
 * connecting, initializeAfterConnection requests attributes and status and waits, with one retry
 * each, until a machine model and a machine status arrive. It then watches the companion
 * connection status in the background. backfillStatus patches each new status with the previous
 * one. It also emits print-history and error events, and it starts loading the file being printed.
 * mapToCurrent hands that file to the status mapping, but only once both attributes and machine
 * status are present.
 */
package de.norlevo.octoapp.engine.centauri2.connection

import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.api.FirebaseOctoAppCompanionApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2CanvasStatusResponse
import de.norlevo.octoapp.engine.centauri2.api.Centauri2OctoAppCompanionApi
import de.norlevo.octoapp.engine.centauri2.api.Centauri2SettingsApi
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Request
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Response
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Status
import de.norlevo.octoapp.engine.centauri2.exceptions.Centauri2ProtocolException
import de.norlevo.octoapp.engine.centauri2.mappers.map
import de.norlevo.octoapp.engine.framework.connection.BasePrinterEventHandler
import de.norlevo.octoapp.engine.framework.connection.PrinterRequestHandler
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException

import io.github.aakira.napier.Napier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer

import kotlin.time.Duration.Companion.seconds

/**
 * The function-typed dependencies are invoked at each use rather than once, so every call reaches
 * whatever instance the function returns at that time.
 */
class Centauri2EventHandler(
    logTag: String,
    connect: () -> Unit,
    disconnect: () -> Unit,
    private val filesApi: () -> FilesApi,
    private val companionApi: () -> Centauri2OctoAppCompanionApi,
    internal val settingsApi: () -> Centauri2SettingsApi,
    private val requestHandler: PrinterRequestHandler<Centauri2Request.Command, Centauri2Request, Centauri2Response>,
    private val scope: () -> CoroutineScope,
) : BasePrinterEventHandler<Centauri2Request.Command, Centauri2Request, Centauri2Response, Centauri2Status>(
    logTag = logTag,
    connect = connect,
    disconnect = disconnect,
    emptyStatus = Centauri2Status(),
) {

    /**
     * Holds the file of the current print as resolved by the latest load and is passed into status
     * mapping. It is null when there is no print filename or after a load failed.
     */
    private var activeFile: FileObject.File? = null
    /**
     * Records the load in flight or the last one started, together with the path and uuid it was
     * started for, so a later status can tell whether it names the same file.
     */
    private var activeFileJob: ActiveFileLoad? = null
    /**
     * Holds the latest companion connection status. The settings hash is compared before and after
     * each update of this flow.
     */
    internal val mutableCompanionStatus = MutableStateFlow<FirebaseOctoAppCompanionApi.CompanionStatus?>(null)
    val companionStatus: StateFlow<FirebaseOctoAppCompanionApi.CompanionStatus?> = mutableCompanionStatus.asStateFlow()

    override suspend fun initializeAfterConnection(): Message.Connected {
        Napier.d("Requesting attributes and status...", tag = logTag)
        delay(1.seconds)
        requestStatus()
        // Attributes are required for the Connected result. The first wait allows 5 s; on timeout
        // the status is requested again and a second wait allows 10 s, and withTimeout then
        // throws, which fails initialization.
        val attributes = withTimeoutOrNull(5.seconds) {
            status.first { it.attributes.machineModel != null }.attributes
        } ?: let {
            Napier.w("Attributes not received, requesting again...", tag = logTag)
            requestStatus()
            withTimeout(10.seconds) {
                status.first { it.attributes.machineModel != null }.attributes
            }
        }

        // Machine status is awaited the same way, but both waits tolerate a timeout, so connection
        // proceeds without it. mapToCurrent keeps returning null until it arrives.
        withTimeoutOrNull(5.seconds) { status.first { it.runtimeState.machineStatus != null } } ?: let {
            Napier.w("Machine status not received, requesting again...", tag = logTag)
            requestStatus()
            withTimeoutOrNull(10.seconds) {
                status.first { it.runtimeState.machineStatus != null }
            }
        }

        // This runs in its own coroutine so that returning Connected is not blocked. A
        // SettingsUpdated event is emitted only when the hash differs across the update, and any
        // exception ends the watch with a warning.
        scope().launch {
            try {
                companionApi.invoke().connectionStatusFlow().collectLatest {
                    val before = settingsApi().getSettingsHash()
                    mutableCompanionStatus.update { _ -> it }
                    val after = settingsApi().getSettingsHash()
                    if (before != after) {
                        Napier.d("Notify companion changed", tag = logTag)
                        emitEvent(Event.MessageReceived(Message.Event.SettingsUpdated(settingsHash = after)))
                    }
                }
            } catch (e: Exception) {
                Napier.w("Companion API not available, skipping", e, tag = logTag)
            }
        }

        // apiVersion and firmwareVersion both carry the attributes' displayVersion.
        return Message.Connected(
            apiVersion = attributes.displayVersion,
            firmwareVersion = attributes.displayVersion,
            settingsHash = settingsApi.invoke().getSettingsHash()
        )
    }

    private fun ensureFileAvailable(status: Centauri2Status) {
        // Blank filenames count as absent and a leading slash is removed, so "/part.gcode" becomes
        // "part.gcode".
        val newFilePath = status.runtimeState.printStatus?.filename?.takeIf { it.isNotBlank() }?.removePrefix("/")
        val newUuid = status.runtimeState.printStatus?.uuid
        if (newFilePath == null) {
            activeFile = null
            return
        }

        // The same file requires both path and uuid to match, so printing the same path again
        // under a new uuid triggers a fresh load.
        val isSameFile = activeFileJob?.path == newFilePath && activeFileJob?.uuid == newUuid
        val isCurrentlyLoading = activeFileJob?.job?.isActive == true
        if (isSameFile && isCurrentlyLoading) {
            Napier.d("Active file already loading: ${activeFileJob?.path}", tag = logTag)
            return
        }

        // A load that finished for this file with a non-null activeFile needs no repeat. If it
        // ended with activeFile null, a new load starts.
        if (isSameFile && activeFile != null) {
            Napier.d("Active file already loaded: ${activeFile?.path}", tag = logTag)
            return
        }

        Napier.d("Loading active file: $newFilePath", tag = logTag)
        startLoadingFile(newFilePath, newUuid)
    }

    private fun startLoadingFile(wantedFilename: String, wantedUuid: String?) {
        // Cancelling the earlier job keeps a load for a previous file from continuing alongside
        // the new one.
        activeFileJob?.job?.cancel()
        activeFileJob = ActiveFileLoad(
            job = scope().launch {
                Napier.d("Loading active file='$wantedFilename' (uuid=$wantedUuid)", tag = logTag)
                try {
                    // A result that is not a FileObject.File falls back to a File built from the
                    // bare filename.
                    activeFile = filesApi.invoke().getFile(
                        origin = FileOrigin.Gcode,
                        path = wantedFilename,
                        isDirectory = false
                    ) as? FileObject.File ?: run {
                        Napier.d("Active file at '$wantedFilename' not found in index, using filename as fallback", tag = logTag)
                        FileObject.File(wantedFilename)
                    }
                } catch (e: PrinterApiException) {
                    Napier.d("Active file at '$wantedFilename' not found, using filename as fallback", tag = logTag)
                    activeFile = FileObject.File(wantedFilename)
                } catch (e: Exception) {
                    Napier.e("Unable to load active file (filename=$wantedFilename)", e, tag = logTag)
                    delay(15.seconds)
                    activeFile = null
                }
                // Re-emits the status so mapping picks up the newly resolved activeFile.
                emitNow()
                Napier.d("Active file loaded", tag = logTag)
            },
            path = wantedFilename,
            uuid = wantedUuid
        )
    }

    override fun backfillStatus(previous: Centauri2Status, new: Centauri2Status): Centauri2Status {
        // The transition and error checks below compare the previous status against this patched
        // result, not against the raw new status.
        val patchedStatus = new.backfillWith(previous)

        // Notify print history when print ends
        val wasPrinting = previous.runtimeState.machineStatus?.status
            .takeIf { previous.runtimeState.machineStatus?.status != null } == 2
        // Leaving machine status 2 for any other value, including null, counts as the end of a
        // print.
        val isPrinting = patchedStatus.runtimeState.machineStatus?.status == 2
        if (wasPrinting && !isPrinting) {
            // Launched because backfillStatus does not suspend; the history event follows 2 s
            // later.
            scope().launch {
                delay(2.seconds)
                emitEvent(Event.MessageReceived(Message.Event.PrintHistoryUpdated))
            }
        }

        // Notify error only on change
        val lastErrors = previous.runtimeState.machineStatus?.exceptionStatus
        val currentErrors = patchedStatus.runtimeState.machineStatus?.exceptionStatus
        // Errors are emitted only when the list is non-null and differs from the previous one.
        // Each code becomes an id such as "cc2_error_5" for code 5, with a description taken from
        // Centauri2ProtocolException.
        if (currentErrors != null && currentErrors != lastErrors) {
            scope().launch {
                emitEvent(
                    Event.MessageReceived(
                        Message.PrinterErrors(
                            errors = currentErrors.map { code ->
                                Message.PrinterErrors.PrinterError(
                                    id = "cc2_error_$code",
                                    description = Centauri2ProtocolException.errorMessage(code),
                                )
                            }
                        )
                    )
                )
            }
        }

        // Runs on every patched status, so a change of print filename or uuid starts a new load.
        ensureFileAvailable(status = patchedStatus)
        return patchedStatus
    }

    /**
     * Returns null until both the machine model and the machine status are known, so no partial
     * state is mapped.
     */
    override suspend fun mapToCurrent(status: Centauri2Status) = if (status.attributes.machineModel == null || status.runtimeState.machineStatus == null) {
        Napier.w("Attributes or machine status not yet received, skipping", tag = logTag)
        null
    } else {
        status.map(activeFile = activeFile)
    }

    /**
     * Attributes and status are sent without awaiting results. Only the canvas request is read
     * back here.
     */
    suspend fun requestStatus() {
        requestHandler.sendRequestIgnoringResult(Centauri2Request(Centauri2Request.Command.GetAttributes))
        requestHandler.sendRequestIgnoringResult(Centauri2Request(Centauri2Request.Command.GetStatus))
        // Canvas status is optional, failures are only logged
        try {
            val response = requestHandler.sendRequestWithResult(
                Centauri2Request(Centauri2Request.Command.GetCanvasStatus),
                false,
            )
            // A decode failure is logged with the raw response and rethrown, then caught by the
            // outer handler.
            val canvasStatus = try {
                engineJson.decodeFromString(serializer<Centauri2CanvasStatusResponse>(), response)
            } catch (e: SerializationException) {
                Napier.e("Failed to decode response: $response", e, tag = "PrinterRequestHandler")
                throw e
            }
            // Canvas info is fed back as a status that contains only canvasInfo. Without
            // canvasInfo, nothing is passed on.
            canvasStatus.canvasInfo?.let { canvasInfo ->
                this@Centauri2EventHandler.handleStatusUpdate(
                    Centauri2Status(
                        runtimeState = Centauri2Status.RuntimeState(
                            canvasInfo = canvasInfo
                        )
                    )
                )
            }
        } catch (e: Exception) {
            Napier.w("Canvas not available or not connected", e, tag = logTag)
        }
    }

    /**
     * The path and uuid let ensureFileAvailable decide whether a new status refers to the file
     * this job was started for.
     */
    private data class ActiveFileLoad(
        val job: Job,
        val path: String,
        val uuid: String?
    )
}
