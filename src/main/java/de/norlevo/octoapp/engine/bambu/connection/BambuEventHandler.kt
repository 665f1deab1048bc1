/*
 * Turns Bambu printer status pushes into engine messages and error events, and keeps the printer's
 * version, model, companion status and active print file up to date. initializeAfterConnection
 * asks for a full status push and the version, caches the printer model and starts watching
 * companion status. Each status goes through backfillStatus, which combines it with the previous
 * one and may start loading the print file, and then through mapToCurrent, which stores it, emits
 * HMS and print errors and maps it using the model and loaded file. File loads run as coroutines
 * on scope() that write activeFile and call emitNow, so activeFile, activeFileJob and
 * activeFileUnavailableOnFtp are changed both by status handling and by those coroutines.
 */
package de.norlevo.octoapp.engine.bambu.connection

import com.russhwolf.settings.Settings

import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.api.FirebaseOctoAppCompanionApi
import de.norlevo.octoapp.engine.bambu.api.BambuOctoAppCompanionApi
import de.norlevo.octoapp.engine.bambu.dto.BambuVersion
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuRequest
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuResponse
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuStatus
import de.norlevo.octoapp.engine.bambu.exceptions.FileNotFoundOnBambuFtpException
import de.norlevo.octoapp.engine.bambu.ext.getPrinterType
import de.norlevo.octoapp.engine.bambu.mappers.map
import de.norlevo.octoapp.engine.bambu.models.BambuErrorMessage
import de.norlevo.octoapp.engine.bambu.models.BambuErrorMessage.Entry
import de.norlevo.octoapp.engine.bambu.models.BambuPrinterModel
import de.norlevo.octoapp.engine.bambu.utils.bambuPathFromStatus
import de.norlevo.octoapp.engine.bambu.utils.get3mfFilePath
import de.norlevo.octoapp.engine.framework.connection.BasePrinterEventHandler
import de.norlevo.octoapp.engine.framework.connection.PrinterRequestHandler
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin

import io.github.aakira.napier.Napier

import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.text.toHexString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer

/**
 * The APIs and the coroutine scope are passed as providers, so they are looked up again on each
 * use; the base handler starts from an empty BambuStatus.
 */
internal class BambuEventHandler(
    logTag: String,
    connect: () -> Unit,
    disconnect: () -> Unit,
    private val cache: Settings,
    serialNumber: String,
    private val companionApi: () -> BambuOctoAppCompanionApi,
    private val filesApi: () -> FilesApi,
    private val requestHandler: PrinterRequestHandler<String, BambuRequest, BambuResponse>,
    private val scope: () -> CoroutineScope
) : BasePrinterEventHandler<String, BambuRequest, BambuResponse, BambuStatus>(
    logTag,
    connect,
    disconnect,
    BambuStatus()
) {

    private companion object {
        val knownPrintErrors = mapOf(
            32789 to "Filament ran out"
        )
    }

    /**
     * The file of the current print after a successful load; it is null when there is no gcode
     * file, after the print goes idle, or after a failed load, because a failed load stores a null
     * result.
     */
    private var activeFile: FileObject.File? = null
    /**
     * Kept after its job ends, so its path, taskId and failure count can decide whether the next
     * status starts a retry with a longer backoff.
     */
    private var activeFileJob: ActiveFileLoad? = null
    /**
     * Set when the FTP server reports the file missing; while true, no new load starts for any
     * path.
     */
    private var activeFileUnavailableOnFtp: Boolean = false
    private val serialNumber = serialNumber
    private val mutableVersionInfo = MutableStateFlow<BambuVersion?>(null)
    /**
     * Seeded from the cache, so a model is known before the version reply of a new connection
     * arrives.
     */
    private val mutableBambuModel = MutableStateFlow(getCachedBambuModel())
    private val mutableLastStatus = MutableStateFlow(BambuStatus())
    private val mutableCompanionStatus = MutableStateFlow<FirebaseOctoAppCompanionApi.CompanionStatus?>(null)
    /**
     * The error list last emitted; it is compared by equality so an unchanged list emits no event.
     */
    private var lastHmsEntries: List<Entry>? = null
    val companionStatus = mutableCompanionStatus.asStateFlow()
    val versionInfo = mutableVersionInfo.asStateFlow()
    val bambuModel = mutableBambuModel.asStateFlow()
    val lastStatus = mutableLastStatus.asStateFlow()
    /**
     * Counts statuses without gcodeState; only resetConnection sets it back to zero, so valid
     * statuses in between do not reset it.
     */
    private var missingStatusCounter = 0

    /**
     * Stored per printer under "model_" plus the serial number, as the enum constant's name.
     */
    private fun setCachedBambuModel(value: BambuPrinterModel) =
        cache.putString("model_$serialNumber", value.toString())

    /**
     * valueOf throws for a name that matches no constant, and that case falls back to Unknown.
     */
    private fun getCachedBambuModel(): BambuPrinterModel {
        val name = cache.getString("model_$serialNumber", BambuPrinterModel.Unknown.toString())
        return try {
            BambuPrinterModel.valueOf(name)
        } catch (e: Exception) {
            BambuPrinterModel.Unknown
        }
    }

    override suspend fun initializeAfterConnection(): Message.Connected {
        // Always ask for a full status
        Napier.d("Initializing connection...", tag = logTag)
        // Sent without waiting, so a full status can arrive while the version request is pending.
        requestHandler.sendRequestIgnoringResult(BambuRequest("pushing.pushall"))
        val result = requestHandler.sendRequestWithResult(BambuRequest("info.get_version", params = emptyMap()), false)
        // A reply that fails to decode is logged and rethrown, so initialization fails and no
        // version or model is set.
        val version = try {
            engineJson.decodeFromString(serializer<BambuVersion>(), result)
        } catch (e: SerializationException) {
            Napier.e("Failed to decode response: $result", e, "PrinterRequestHandler")
            throw e
        }
        mutableVersionInfo.value = version
        mutableBambuModel.value = version.getPrinterType()
        // The model from the version reply replaces the cached one, for this connection and for
        // later starts.
        setCachedBambuModel(version.getPrinterType())
        Napier.d("Version info received, printer is '${mutableBambuModel.value}'", tag = logTag)

        // Listen for companion API status changes
        scope().launch {
            companionApi().connectionStatusFlow().collectLatest { status ->
                val previousStatus = mutableCompanionStatus.value
                // previousStatus is read before the update so a change can be detected; the first
                // value always differs from the initial null and so emits SettingsUpdated.
                mutableCompanionStatus.update { status }
                if (previousStatus != status) {
                    Napier.d("Notify companion changed (Firebase)", tag = logTag)
                    emitEvent(
                        Event.MessageReceived(Message.Event.SettingsUpdated("${status.hashCode().toString(16)}"))
                    )
                }
            }
        }

        // Both version fields come from the "ota" module's swVer, or "unknown" when there is none;
        // the third value is the module list's hash as hex, "00000000" when the list is null.
        return Message.Connected(
            version.module?.find { it.name == "ota" }?.swVer ?: "unknown",
            version.module?.find { it.name == "ota" }?.swVer ?: "unknown",
            (version.module?.hashCode() ?: 0).toHexString()
        )
    }

    override fun resetConnection() {
        super.resetConnection()
        // Restarts the every-fifth-missing count that triggers a pushall in mapToCurrent.
        missingStatusCounter = 0
    }

    /**
     * Decides from the current status whether the print file must be loaded; it clears activeFile
     * when the status has no gcode file.
     */
    private fun BambuStatus.ensureFileAvailable() {
        // File name is actually the GCODE file
        val gcodeFile = gcodeFile
        if (gcodeFile.isNullOrBlank()) {
            // No file
            activeFile = null
        } else {
            // File name is actually the GCODE file
            val path = get3mfFilePath(bambuPathFromStatus(this.gcodeFile, subtaskName).removePrefix("/"))
            val taskId = this.taskId
            val currentJob = activeFileJob
            // A load counts as the same only when both path and taskId match, so reprinting the
            // same file under a new task loads it again.
            val jobForSamePath = currentJob?.path == path && currentJob.taskId == taskId
            val jobForSameActive = currentJob?.job?.isActive == true

            when {
                // Job loading
                currentJob != null && jobForSamePath && jobForSameActive -> {
                    if (currentJob.isInBackoff) {
                        Napier.d(
                            "Active file load failed (attempt ${currentJob.consecutiveFailures + 1}), " +
                                "waiting before retry: ${currentJob.path} (taskId=$taskId)",
                            tag = logTag
                        )
                    } else {
                        Napier.d("Active file already loading, skipping: ${activeFileJob?.path} (taskId=$taskId)", tag = logTag)
                    }
                }
                // We already have loaded that name
                jobForSamePath && activeFile != null -> {
                    Napier.v("Active file already loaded: ${activeFile?.path} (taskId=$taskId)", tag = logTag)
                }

                // If the last load failed because the file is not on the FTP server. We won't
                // retry in that case, it's a permanent state until GCode state changes
                activeFileUnavailableOnFtp -> Unit

                // Load new file, escalate failure count if retrying same path after failure
                else -> {
                    // Retrying the same path raises the count, for example from 1 to 2, which
                    // gives a 60 second backoff; a different path starts again at 0.
                    val failures = if (jobForSamePath) currentJob.consecutiveFailures + 1 else 0
                    Napier.d("Active file needs to be loaded: $path (taskId=$taskId)", tag = logTag)
                    startLoadingFile(path, taskId, consecutiveFailures = failures)
                }
            }
        }
    }

    /**
     * The result is new combined with previous by backfillWith; the file state is then reset on
     * idle transitions before the load check.
     */
    override fun backfillStatus(previous: BambuStatus, new: BambuStatus): BambuStatus {
        val backfilledStatus = new.backfillWith(previous)

        // When print ends, clear the active file
        val idleStates = setOf("IDLE", "FINISH", "FAILED")
        // Only the step into an idle state clears the file state, for example RUNNING to FINISH;
        // FINISH to IDLE changes nothing.
        if (backfilledStatus.gcodeState in idleStates && previous.gcodeState !in idleStates) {
            Napier.d("Gcode state changed to idle (${backfilledStatus.gcodeState}), clearing active file", tag = logTag)
            activeFileJob?.job?.cancel()
            activeFileJob = null
            activeFile = null
            activeFileUnavailableOnFtp = false
        }

        // A new print may use a different file, so it gets its own load attempt.
        if (backfilledStatus.gcodeState !in idleStates && previous.gcodeState in idleStates) {
            activeFileUnavailableOnFtp = false
        }

        // Ensure file is loaded
        backfilledStatus.ensureFileAvailable()
        return backfilledStatus
    }

    override suspend fun mapToCurrent(status: BambuStatus): Message.Current {
        if (status.gcodeState == null) {
            missingStatusCounter++
            Napier.d("Field gcodeState missing $missingStatusCounter times, requesting pushall if missing for 5 times", tag = logTag)
            // With the counter at 5, 10, 15 and so on, a full status push is requested again.
            if (missingStatusCounter % 5 == 0) {
                Napier.w("Detected broken status message, requesting pushall", tag = logTag)
                requestHandler.sendRequestIgnoringResult(BambuRequest("pushing.pushall"))
            }
        }

        // Emit error
        mutableLastStatus.value = status
        emitHmsMessage(status)

        return status.map(
            mutableBambuModel.value,
            activeFile,
            activeFileUnavailableOnFtp
        )
    }

    private suspend fun emitHmsMessage(status: BambuStatus) {
        // attr and code may be JSON numbers or numeric strings; entries missing either are
        // dropped, and entries that are not objects are logged and dropped.
        val hmsEntries = status.hms?.mapNotNull { element ->
            try {
                val obj = element.jsonObject
                val attr = obj["attr"]?.jsonPrimitive?.let { it.longOrNull ?: it.content.toLongOrNull() }
                val code = obj["code"]?.jsonPrimitive?.let { it.longOrNull ?: it.content.toLongOrNull() }
                if (attr == null || code == null) return@mapNotNull null

                // Only entries without an action are reported
                val action = obj["action"]?.jsonPrimitive?.longOrNull ?: 0L
                // A missing action counts as 0, so only entries with no action or action 0 are
                // kept.
                if (action != 0L) return@mapNotNull null

                val timestamp = obj["timestamp"]?.jsonPrimitive?.longOrNull
                // timestamp is read as epoch seconds; without one the entry gets DISTANT_PAST.
                val time = if (timestamp != null) Instant.fromEpochSeconds(timestamp) else Instant.DISTANT_PAST
                Entry.HmsError(attr, code, time)
            } catch (e: Exception) {
                Napier.w("Failed to parse HMS entry: $element", tag = logTag)
                null
            }
        } ?: emptyList()

        // A printError of 0 means no error; mcPrintErrorCode is a string and is ignored when it is
        // not numeric or is "0".
        val errorListItems = listOfNotNull(
            status.printError?.takeIf { it != 0 }?.let { Entry.PrintError(it.toLong()) },
            status.mcPrintErrorCode?.toIntOrNull()?.takeIf { it != 0 }?.let { Entry.PrintError(it.toLong()) }
        )

        // On the first call lastHmsEntries is null, so even an empty list is emitted; an empty
        // list after a non-empty one is also emitted, which reports that errors have cleared.
        val entries = (hmsEntries + errorListItems).takeIf { it != lastHmsEntries }
            ?: return
        lastHmsEntries = entries

        emitEvent(
            Event.MessageReceived(
                BambuErrorMessage(
                    entries,
                    mutableBambuModel.value
                )
            )
        )
    }

    /**
     * One load attempt for a path and task; job is set inside startLoadingFile before the object
     * is stored in activeFileJob.
     */
    private class ActiveFileLoad(
        val path: String,
        val taskId: String?,
        val consecutiveFailures: Int = 0
    ) {
        lateinit var job: Job
        /**
         * Set by the coroutine just before it waits out the backoff after a failure.
         */
        var isInBackoff: Boolean = false
    }

    private fun startLoadingFile(path: String, taskId: String?, consecutiveFailures: Int = 0) {
        // Cancels the earlier load, so at most one load coroutine is tracked at a time.
        activeFileJob?.job?.cancel()
        // Used only in the log message below.
        val activePath = activeFile?.path
            ?.removePrefix("/")
            ?.let(::get3mfFilePath)

        // consecutiveFailures 0, 1, 2 wait 15, 30 and 60 seconds; 3 or more wait 120 seconds.
        val backoff = when (consecutiveFailures) {
            0 -> 15.seconds
            1 -> 30.seconds
            2 -> 60.seconds
            else -> 120.seconds
        }

        activeFileJob = ActiveFileLoad(path = path, taskId = taskId, consecutiveFailures = consecutiveFailures).also {
            it.job = scope().launch {
                Napier.d(
                    "Loading active file='$path' (taskId=$taskId, attempt=${consecutiveFailures + 1}), " +
                        "previously available='$activePath'",
                    tag = logTag
                )
                val result = try {
                    // A result that is not a file raises an error, which the general handler below
                    // treats as a failure that can be retried.
                    withTimeout(60.seconds) {
                        filesApi().getFile(
                            FileOrigin.Gcode,
                            path,
                            false
                        ) as? FileObject.File
                    } ?: error("Returned value is not a file")
                } catch (e: TimeoutCancellationException) {
                    Napier.e(
                        "Timed out loading active file, retrying in $backoff " +
                            "(attempt=${consecutiveFailures + 1}, filename=$path)",
                        tag = logTag
                    )
                    it.isInBackoff = true
                    delay(backoff)
                    null
                } catch (e: FileNotFoundOnBambuFtpException) {
                    Napier.d(
                        "Active file at '$path' not on FTP after ${consecutiveFailures + 1} attempts, " +
                            "giving up retries",
                        tag = logTag
                    )
                    // There is no delay here, so the job ends right away. The flag blocks every
                    // later load until gcodeState moves into or out of an idle state, where
                    // backfillStatus clears it.
                    activeFileUnavailableOnFtp = true
                    null
                } catch (e: Exception) {
                    Napier.e(
                        "Unable to load active file, retrying in $backoff " +
                            "(attempt=${consecutiveFailures + 1}, filename=$path)",
                        e,
                        tag = logTag
                    )
                    it.isInBackoff = true
                    delay(backoff)
                    null
                }
                // Every failure path gives null, so after a failure activeFile is cleared once the
                // backoff is over, and the job ends so the next status can retry.
                activeFile = result
                emitNow()
                Napier.d("Active file loaded, updated last state", tag = logTag)
            }
        }
    }
}
