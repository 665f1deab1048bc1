/*
 * Turns the Centauri printer's pushed status into the shared connection events, and keeps the file
 * being printed and the companion status alongside it. After a connection,
 * initializeAfterConnection asks for status and attributes, waits until both have arrived, and
 * then starts following the companion status. Every incoming status passes through backfillStatus,
 * which merges it with the previous one, schedules refresh events, and calls ensureFileAvailable.
 * ensureFileAvailable starts at most one file lookup per path and task id, cancelling any earlier
 * lookup. The lookup stores activeFile and calls emitNow, so that mapToCurrent maps the status
 * again with that file.
 */
package de.norlevo.octoapp.engine.centauri.connection

import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.api.FirebaseOctoAppCompanionApi
import de.norlevo.octoapp.engine.centauri.api.CentauriOctoAppCompanionApi
import de.norlevo.octoapp.engine.centauri.api.CentauriSettingsApi
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriRequest
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriResponse
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriStatus
import de.norlevo.octoapp.engine.centauri.mappers.map
import de.norlevo.octoapp.engine.framework.connection.BasePrinterEventHandler
import de.norlevo.octoapp.engine.framework.connection.PrinterRequestHandler
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import io.github.aakira.napier.Napier
import java.io.FileNotFoundException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * The files, settings and companion APIs and the coroutine scope are factories, called again at
 * every use rather than held.
 */
class CentauriEventHandler(
    logTag: String,
    connect: () -> Unit,
    disconnect: () -> Unit,
    private val filesApi: () -> FilesApi,
    private val settingsApi: () -> CentauriSettingsApi,
    private val companionApi: () -> CentauriOctoAppCompanionApi,
    private val requestHandler: PrinterRequestHandler<CentauriRequest.Command, CentauriRequest, CentauriResponse>,
    private val scope: () -> CoroutineScope,
) : BasePrinterEventHandler<CentauriRequest.Command, CentauriRequest, CentauriResponse, CentauriStatus>(
    emptyStatus = CentauriStatus(),
    connect = connect,
    disconnect = disconnect,
    logTag = logTag,
) {

    /**
     * Set by the lookup job, cleared when the status names no file, and handed to map in
     * mapToCurrent.
     */
    private var activeFile: FileObject.File? = null
    /**
     * Holds the path and task id of the latest lookup, which ensureFileAvailable compares against
     * each new status.
     */
    private var activeFileJob: ActiveFileLoad? = null
    private val mutableCompanionStatus = MutableStateFlow<FirebaseOctoAppCompanionApi.CompanionStatus?>(null)

    val companionStatus: StateFlow<FirebaseOctoAppCompanionApi.CompanionStatus?> = mutableCompanionStatus.asStateFlow()

    override suspend fun initializeAfterConnection(): Message.Connected {
        Napier.d("Requesting status...", tag = logTag)
        // Waits one second before the first status request.
        delay(1.seconds)
        requestStatus()

        // Both conditions must hold within three seconds in total. Otherwise both requests are
        // sent again and the wait gets seven more seconds, after which withTimeout throws and
        // connection setup fails.
        val attrs = withTimeoutOrNull(3.seconds) {
            status.first { it.status.currentStatus != null }
            status.first { it.attributes.firmwareVersion != null }.attributes
        } ?: run {
            Napier.w("Status not received yet, requesting again...", tag = logTag)
            requestStatus()
            withTimeout(7.seconds) {
                status.first { it.status.currentStatus != null }
                status.first { it.attributes.firmwareVersion != null }.attributes
            }
        }

        // The collection runs until the scope ends. collectLatest drops handling of an older value
        // when a newer one arrives.
        scope().launch {
            companionApi().connectionStatusFlow().collectLatest { status ->
                val previousHash = settingsApi().getSettingsHash()
                mutableCompanionStatus.update { status }
                val newHash = settingsApi().getSettingsHash()
                if (previousHash != newHash) {
                    Napier.d("Notify companion changed", tag = logTag)
                    emitEvent(Event.MessageReceived(Message.Event.SettingsUpdated(newHash)))
                }
            }
        }

        // The firmware version is reported as both the API version and the firmware version.
        return Message.Connected(
            apiVersion = attrs.firmwareVersion,
            firmwareVersion = attrs.firmwareVersion,
            settingsHash = settingsApi().getSettingsHash(),
        )
    }

    private fun ensureFileAvailable(status: CentauriStatus) {
        val printInfo = status.status.printInfo
        // A blank name counts as no file, and a leading slash is dropped, so "/a.gcode" and
        // "a.gcode" compare equal.
        val targetPath = printInfo?.filename?.takeIf { it.isNotBlank() }?.removePrefix("/")
        val targetTaskId = printInfo?.taskId ?: null
        if (targetPath == null) {
            activeFile = null
            return
        }

        // With no earlier lookup, activeFileJob?.path is null, so pathChanged is true and the else
        // branch starts a lookup.
        val pathChanged = activeFileJob?.path != targetPath
        val taskIdChanged = activeFileJob?.taskId != targetTaskId
        val contentLoading = activeFileJob?.job?.isActive == true

        when {
            !pathChanged && !taskIdChanged && contentLoading -> {
                Napier.d("Active file already loading, skipping: ${activeFileJob?.path} (taskId=$targetTaskId)", tag = logTag)
                return
            }

            // A failed lookup leaves activeFile null once its job ends. The next status with the
            // same path therefore falls to the else branch and retries, so the delays in the job
            // set the retry pace.
            !pathChanged && !taskIdChanged && activeFile != null -> {
                Napier.d("Active file already loaded: ${activeFile?.path} (taskId=$targetTaskId)", tag = logTag)
                return
            }

            else -> {
                Napier.d("Active file needs to be loaded: ${activeFile?.path} (taskId=$targetTaskId)", tag = logTag)
                startLoadingFile(targetPath, targetTaskId)
            }
        }
    }

    private fun startLoadingFile(path: String, taskId: String?) {
        activeFileJob?.job?.cancel()
        // Used only in the log message.
        val oldPath = activeFile?.path?.removePrefix("/")
        activeFileJob = ActiveFileLoad(
            path = path,
            taskId = taskId,
            job = scope().launch {
                Napier.d("Loading active file='$path' (taskId=$taskId), previously available='$oldPath'", tag = logTag)
                // Until the lookup or its delay ends, the job stays active, so ensureFileAvailable
                // skips this path and task id; the delays throttle retries: 60 s after "not
                // found", 15 s after other errors. A file the printer does not list stays the job's
                // by its path alone, so that loading it (the G-code preview) fails where it shows.
                activeFile = try {
                    // A null result or a non-file result waits 60 s and leaves activeFile null.
                    filesApi().getFile(FileOrigin.Gcode, path, isDirectory = false) as? FileObject.File ?: run {
                        Napier.d("Active file at '$path' was not found, waiting before retry", tag = logTag)
                        delay(60.seconds)
                        null
                    }
                } catch (e: FileNotFoundException) {
                    Napier.d("Active file at '$path' is not listed, using its path", tag = logTag)
                    FileObject.File(path)
                } catch (e: PrinterApiException) {
                    Napier.d("Active file at '$path' was not found, waiting before retry", tag = logTag)
                    delay(60.seconds)
                    null
                } catch (e: Exception) {
                    Napier.e("Unable to load active file, retrying after delay (filename=$path)", e, tag = logTag)
                    delay(15.seconds)
                    null
                }

                // Runs after every outcome, failures included, once their delay has passed, so the
                // current state is mapped again with the new activeFile.
                emitNow()
                Napier.d("Active file loaded, updated last state", tag = logTag)
            }
        )
    }

    /**
     * The side effects below look only at the first element of currentStatus. For example,
     * previous [1] and new [0] or null counts as leaving state 1.
     */
    override fun backfillStatus(previous: CentauriStatus, new: CentauriStatus) = new.backfillWith(previous).also {
        // Left state 1: refresh the print history after a short delay
        if (previous.status.currentStatus?.firstOrNull() == 1 && new.status.currentStatus?.firstOrNull() != 1) {
            scope().launch {
                delay(2.seconds)
                emitEvent(Event.MessageReceived(Message.Event.PrintHistoryUpdated))
            }
        }

        // Left state 2: refresh the files after a short delay
        if (previous.status.currentStatus?.firstOrNull() == 2 && new.status.currentStatus?.firstOrNull() != 2) {
            scope().launch {
                delay(2.seconds)
                emitEvent(Event.MessageReceived(Message.Event.UpdatedFiles))
            }
        }

        // Uses the merged status rather than the raw push.
        ensureFileAvailable(it)
    }

    /**
     * Until print info and the firmware version are both present, no current state is produced.
     */
    override suspend fun mapToCurrent(status: CentauriStatus) = if (status.status.printInfo == null || status.attributes.firmwareVersion == null) {
        Napier.w("Status not complete, skipping and mapping to null", tag = logTag)
        null
    } else {
        status.map(activeFile = activeFile)
    }

    /**
     * Both requests ignore their results. The answers arrive later as status pushes, which
     * initializeAfterConnection waits for through the status flow.
     */
    suspend fun requestStatus() {
        requestHandler.sendRequestIgnoringResult(CentauriRequest(CentauriRequest.Command.PushStatus))
        requestHandler.sendRequestIgnoringResult(CentauriRequest(CentauriRequest.Command.PushAttributes))
    }

    /**
     * The job is kept together with the path and task id it was started for, so a status for a
     * different print can be told apart.
     */
    private data class ActiveFileLoad(
        val job: Job,
        val path: String,
        val taskId: String?,
    )
}
