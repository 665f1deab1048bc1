/*
 * Lists, moves, deletes, uploads and downloads files on a Bambu printer over FTP, and starts
 * prints by sending a "print.project_file" request through the connection's request handler. FTP
 * work goes through withFtpConnection, which lets only one block run at a time per instance and
 * runs it against a URL from the connection's base-URL rotator. Downloads stream through a
 * ByteChannel that a coroutine in a separate scope fills while the caller's consume block reads
 * it. A .3mf is first cached in a small local cache, and the Gcode entry matched by a regex is
 * extracted from it and streamed. executeFileCommand ends by emitting an UpdatedFiles event and
 * waiting one second.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.bambu.connection.BambuConnection
import de.norlevo.octoapp.engine.bambu.connection.BambuFtpClient
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuRequest
import de.norlevo.octoapp.engine.bambu.exceptions.FileNotFoundOnBambuFtpException
import de.norlevo.octoapp.engine.bambu.exceptions.NoBambuLabSdCardException
import de.norlevo.octoapp.engine.bambu.mappers.gcodePath
import de.norlevo.octoapp.engine.bambu.mappers.map
import de.norlevo.octoapp.engine.bambu.utils.ZipUtils
import de.norlevo.octoapp.engine.bambu.utils.bambuFileName
import de.norlevo.octoapp.engine.bambu.utils.get3mfFilePath
import de.norlevo.octoapp.engine.bambu.utils.getGcodePathRegexInside3mfFile
import de.norlevo.octoapp.engine.bambu.utils.guessGcodePathFrom3mfFileName
import de.norlevo.octoapp.engine.bambu.utils.is3mfFilePath
import de.norlevo.octoapp.engine.models.commands.FileCommand
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileList
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.models.files.PrintStartSettings
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import de.norlevo.octoapp.sharedcommon.io.FileManager
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import io.ktor.client.request.forms.InputProvider
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel
import kotlin.math.absoluteValue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import okio.FileHandle
import okio.buffer

/**
 * The connection supplies the FTP settings, the event handler and the request handler; the cache
 * namespace, the semaphore and the counter are state shared by every call on one instance.
 */
internal class BambuFilesApi(
    val connection: BambuConnection,
    fileManager: FileManager
) : FilesApi {

    private companion object {
        const val TAG = "BambuFilesApi"
    }

    val tag = TAG

    /**
     * The namespace is cleared each time an instance is built, so download3mf only finds cached
     * archives that this instance downloaded.
     */
    private val fileManager = fileManager.forNameSpace("bambu_cache").apply {
        // Clear cache on init
        clear()
    }

    // We only allow one FTP connection at a time
    private val ftpSemaphore = Semaphore(1)

    /**
     * Only read here, in the log line of withFtpConnection, which prints it plus one.
     */
    var ftpConnectionCounter = 0

    /**
     * Reads the root folder "/" and keeps only real user content; an empty root makes loadFolder
     * throw NoBambuLabSdCardException before any filtering happens.
     */
    override suspend fun getAllFiles(origin: FileOrigin): FileList = withFtpConnection(origin) { ftp ->
        val allFiles = loadFolder(ftp, "/", origin)
        // The root's path and name are kept, and null children stay null; only the child list is
        // filtered.
        return@withFtpConnection allFiles.copy(
            children = allFiles.children?.filter {
                // A "verify_job" file and the listed system folders are hidden, and a child that
                // is neither FileObject.File nor FileReference.Folder is also dropped.
                when (it) {
                    // We have filter for some system files out
                    is FileObject.File -> it.name !in listOf("verify_job")
                    is FileReference.Folder -> it.name !in listOf(
                        // These are system folders
                        "cache", "image", "ipcam", "cam", "language", "System Volume Information",
                        "logger", "corelogger", "octoapp_db", "recorder", "timelapse"
                    )

                    else -> false
                }
            }
        )
    }.let(::FileList)

    /**
     * The handler from getFileHandler may return null, and that case becomes a
     * FileNotFoundOnBambuFtpException carrying the requested path.
     */
    override suspend fun getFile(
        origin: FileOrigin,
        path: String,
        isDirectory: Boolean
    ) = withFtpConnection(origin, getFileHandler(isDirectory, path, origin)) ?: throw FileNotFoundOnBambuFtpException(path)

    override suspend fun executeFileCommand(file: FileReference, command: FileCommand) {
        // CopyFile and printing a non-3mf file throw, so the change notification at the end only
        // runs after a move or a sent print request.
        when (command) {
            is FileCommand.CopyFile -> error("Not supported on Bambu")
            is FileCommand.MoveFile -> withFtpConnection(file.origin, moveFileHandler(file, command))

            is FileCommand.PrintFile -> {
                // Throws IllegalArgumentException for folders, so the code below can read
                // gcodePath from a file reference.
                require(file is FileReference.File) { "File must not be a directory" }
                if (is3mfFilePath(file.gcodePath)) {
                    // Detect Gcode path from 3mf path
                    var gcodePath: String? = guessGcodePathFrom3mfFileName(file.gcodePath)

                    // If we could not detect the path, download the 3mf to find out
                    if (gcodePath == null) {
                        // With consume null, download3mf only downloads or reuses the cached
                        // archive, finds the Gcode entry and passes its path to this lambda. It
                        // returns null without extracting anything, and Unit only fills the type
                        // parameter.
                        download3mf<Unit>(file = file, progressUpdate = {}, consume = null) { gcodePath = it }
                    }

                    // If we have a path send the print command
                    val path = requireNotNull(gcodePath) { "Gcode path was not captured" }
                    connection.requestHandler.sendRequestWithResult(
                        BambuRequest(
                            "print.project_file",
                            true,
                            mapOf<String, JsonElement>(
                                "param" to JsonPrimitive(path),
                                "project_id" to JsonPrimitive(0),
                                "profile_id" to JsonPrimitive(0),
                                "task_id" to JsonPrimitive((0..Short.MAX_VALUE).random()),
                                "subtask_id" to JsonPrimitive(0),
                                "subtask_name" to JsonPrimitive(""),
                                "file" to JsonPrimitive(""),
                                "url" to JsonPrimitive("ftp://${file.path}"),
                                "md5" to JsonPrimitive(""),
                                "timelapse" to JsonPrimitive(command.settings.settings.find { it.key == "timelapse" }?.value == true),
                                "bed_type" to JsonPrimitive("auto"),
                                "bed_levelling" to JsonPrimitive(command.settings.settings.find { it.key == "level" }?.value == true),
                                "flow_cali" to JsonPrimitive(command.settings.settings.find { it.key == "flow_calibration" }?.value == true),
                                "vibration_cali" to JsonPrimitive(command.settings.settings.find { it.key == "calibrate_shaper" }?.value == true)
                            )
                        ),
                        false
                    )
                } else {
                    error("Unable to print .gcode, only .3mf supported")
                }
            }
        }

        // Emits UpdatedFiles and then suspends one second before returning.
        notifyFilesChanged()
    }

    /**
     * All five toggles start off, and their keys are the ones executeFileCommand looks up;
     * changing a key here without changing it there silently sends false.
     */
    override suspend fun getPrintStartSettings(fileObject: FileReference.File) = PrintStartSettings(
        settings = listOf(
            PrintStartSettings.Setting.ToggleSetting(
                key = "pre_download_gcode",
                label = getString("start_print_settings___pre_download_gcode"),
                kind = PrintStartSettings.Kind.PreDownloadGcode,
                value = false
            ),
            PrintStartSettings.Setting.ToggleSetting(
                key = "timelapse",
                label = getString("start_print_settings___timelapse"),
                kind = PrintStartSettings.Kind.Timelapse,
                value = false
            ),
            PrintStartSettings.Setting.ToggleSetting(
                key = "level",
                label = getString("start_print_settings___level_bed"),
                kind = PrintStartSettings.Kind.LevelBed,
                value = false
            ),
            PrintStartSettings.Setting.ToggleSetting(
                key = "flow_calibration",
                label = getString("start_print_settings___calibrate_flow"),
                kind = PrintStartSettings.Kind.Calibrate,
                value = false
            ),
            PrintStartSettings.Setting.ToggleSetting(
                key = "calibrate_shaper",
                label = getString("start_print_settings___calibrate_shaper"),
                kind = PrintStartSettings.Kind.Calibrate,
                value = false
            ),
        ),
        null
    )

    /**
     * Runs inside one FTP session and gives the lambda this instance along with the target.
     */
    override suspend fun deleteFile(fileObject: FileReference) = withFtpConnection(fileObject.origin, DeleteFileLambda(fileObject, this)::invoke)

    override suspend fun createFolder(parent: FileReference.Folder, name: String) = withFtpConnection(parent.origin, CreateFolderLambda(parent, name, this)::invoke)

    /**
     * The upload runs under the single FTP permit, so it waits while any other FTP operation is
     * running.
     */
    override suspend fun uploadFile(parent: FileReference.Folder, input: InputProvider, name: String, progressUpdate: (Float) -> Unit) =
        withFtpConnection(parent.origin, uploadFileHandler(parent, name, input, progressUpdate))

    /**
     * For a .3mf, download3mf returns consume's result because a consume block is passed, so a
     * null from consume ends in an IllegalArgumentException rather than being returned.
     */
    override suspend fun <T> downloadFile(file: FileReference.File, progressUpdate: (Float) -> Unit, consume: suspend (ByteReadChannel) -> T): T = when {
        // Use 3mf fix for 3mf files
        is3mfFilePath(file.gcodePath) -> {
            requireNotNull(
                download3mf(
                    file = file,
                    progressUpdate = progressUpdate,
                    consume = consume,
                    captureGcodePath = {}
                )
            ) { "Consume block given, return value must be not null" }
        }

        // Use generic download otherwise
        else -> downloadGeneric(file = file, progressUpdate = progressUpdate, consume = consume)
    }

    /**
     * A new scope with its own job is created on every call, so launched copies are not children
     * of the caller. Their failures close the channel the caller reads, and are logged by the
     * handler.
     */
    private suspend fun <T> withTemporaryDownloadScope(block: suspend (CoroutineScope) -> T): T = block(
        CoroutineScope(Dispatchers.sharedIO + DownloadScopeExceptionHandler(this))
    )

    /**
     * Returns whatever consume returns. The writer runs in a scope that is not a child of the
     * caller, so returning from consume does not cancel it.
     */
    private suspend fun <T> downloadGeneric(file: FileReference.File, progressUpdate: (Float) -> Unit, consume: suspend (ByteReadChannel) -> T) = withTemporaryDownloadScope { scope ->
        Napier.i(tag = TAG, message = "Downloading generic file: ${file.path}")
        // The download writes into this channel in the background while the consumer reads from it
        val intermediateChannelForGenericDownloads = ByteChannel(autoFlush = true)
        // The lambda copies the file into the channel while consume below reads it at the same
        // time.
        scope.launch {
            DownloadGenericScopeLambda(this@BambuFilesApi, file, intermediateChannelForGenericDownloads, progressUpdate)(this)
        }
        consume(intermediateChannelForGenericDownloads)
    }

    /**
     * Returns consume's result, or null when consume is null. The cache name is the absolute
     * hashCode of the 3mf path joined with the file's epoch seconds, so the same path with a new
     * date misses the cache and downloads again.
     */
    private suspend fun <T> download3mf(
        file: FileReference.File,
        progressUpdate: (Float) -> Unit,
        consume: (suspend (ByteReadChannel) -> T)?,
        captureGcodePath: (String) -> Unit
    ): T? {
        Napier.i(tag = TAG, message = "Downloading Gcode inside 3mf: ${file.path}")

        // Build path to locall cached 3mf file and extracted Gcode file within this 3mf file
        val file3mf3Path = get3mfFilePath(file.gcodePath)
        val fileNameBase = (file3mf3Path + file.date.epochSeconds).hashCode().absoluteValue.toString()
        val local3mfPath = "$fileNameBase.zip"
        val gcodePath = "$fileNameBase.gcode"

        return try {
            // Share of the overall progress taken by the download, the rest is taken by reading the Gcode
            val progressDownloadPortion = 0.8f
            val progressParsePortion = 1f - progressDownloadPortion

            // If we do not have a cached 3mf download it
            if (fileManager.exists(local3mfPath)) {
                Napier.i(tag = TAG, message = "Using cache of $file3mf3Path (${file.date}): ${fileManager.getPath(local3mfPath)}")
            } else {
                Napier.i(tag = TAG, message = "Downloading $file3mf3Path (${file.date}) to ${fileManager.getPath(local3mfPath)}...")

                // If we have more than five cached files, remove the oldest
                if (fileManager.list().size > 5) {
                    fileManager.list()
                        .map { path -> path to (fileManager.metadataOrNull(path)?.lastAccessedAtMillis ?: 0L) }
                        .sortedWith(Download3mfSortedByComparator())
                        .dropLast(4) // Keep the last 4 as they are most recent
                        .forEach { (path, _) -> fileManager.deleteCacheFile(path) }
                }

                // Now we know we dont have that file nor is the cache full, do the download
                fileManager.writeCacheFile(local3mfPath).use { localPathInTempDirectory ->
                    withFtpConnection(
                        file.origin,
                        Download3mfLambda(file3mf3Path, progressUpdate, progressDownloadPortion, localPathInTempDirectory)::invoke
                    )
                }
            }

            // Find Gcode in 3mf
            val path = ZipUtils.findInZip(
                zipPath = fileManager.getPath(local3mfPath).toString(),
                pathRegex = getGcodePathRegexInside3mfFile(file.gcodePath)
            )

            Napier.i(tag = TAG, message = "Determined Gcode path: $path")
            // Runs before extraction, so printing gets the path even when consume is null.
            captureGcodePath(path)
            if (consume != null) {
                // Extract Gcode from 3mf
                Napier.i(tag = TAG, message = "Unzipping ${fileManager.getPath(local3mfPath)} to ${fileManager.getPath(gcodePath)}...")
                // Writes only the matched entry to the .gcode cache name, next to the archive.
                ZipUtils.extractZipFile(
                    zipPath = fileManager.getPath(local3mfPath).toString(),
                    pathInZip = path,
                    outPath = fileManager.getPath(gcodePath).toString(),
                )

                // Read unzipped Gcode
                withTemporaryDownloadScope { scope ->
                    Napier.i(tag = TAG, message = "Reading ${fileManager.getPath(gcodePath)}...")
                    // The handle stays open until consume returns, because use closes it
                    // afterwards while the launched reader pulls from its source.
                    fileManager.readCacheFile(gcodePath).use { localGcodePath ->
                        localGcodePath.readAsDownload(
                            scope = scope,
                            consume = consume,
                            progressUpdate = { progress -> progressUpdate(progressDownloadPortion + progress * progressParsePortion) }
                        )
                    }
                }
            } else null
        } catch (e: Exception) {
            // Deletes the cached archive so that a broken or partial file is downloaded again next
            // time, and then rethrows.
            Napier.e(tag = TAG, message = "3mf download failed, clearing cache", throwable = e)
            fileManager.deleteCacheFile(local3mfPath)
            throw e
        } finally {
            // The extracted Gcode is deleted on every path, so only archives remain in the cache
            // between calls.
            fileManager.deleteCacheFile(gcodePath)
        }
    }

    /**
     * A coroutine launched in the given scope copies this handle's buffered source into the
     * channel and reports progress, while consume reads the channel. The result is consume's
     * return value.
     */
    private suspend fun <T> FileHandle.readAsDownload(
        scope: CoroutineScope,
        consume: suspend (ByteReadChannel) -> T,
        progressUpdate: (Float) -> Unit
    ): T {
        val channel = ByteChannel(autoFlush = true)
        scope.launch(block = readAsDownloadAction(source().buffer(), channel, this, progressUpdate))
        return consume(channel)
    }

    suspend fun notifyFilesChanged() {
        // UpdatedFiles goes through the connection's event handler, and the one-second delay holds
        // the caller back before it continues.
        connection.eventHandler.emitEvent(Event.MessageReceived(Message.Event.UpdatedFiles))
        delay(1.seconds)
    }

    /**
     * Lists one level only and maps each entry with the origin and parent path. An empty root
     * raises NoBambuLabSdCardException, which carries the current model's USB-instead-of-SD flag.
     */
    suspend fun loadFolder(handler: BambuFtpClient.Handler, path: String, origin: FileOrigin): FileObject.Folder {
        val name = bambuFileName(path)
        return FileObject.Folder(
            path = path,
            name = name,
            origin = origin,
            children = handler.list(path).map { it.map(origin, path) }
        ).also {
            if (path == "/" && it.children?.isEmpty() == true) {
                throw NoBambuLabSdCardException(connection.eventHandler.bambuModel.value.hasUsbStorageInsteadOfSdCard)
            }
        }
    }

    /**
     * Runs on Dispatchers.IO under a single-permit semaphore. A block must not call
     * withFtpConnection again, because the permit is not re-entrant and the nested call would wait
     * forever.
     */
    suspend fun <T> withFtpConnection(
        origin: FileOrigin,
        block: suspend (BambuFtpClient.Handler) -> T,
    ): T = withContext(Dispatchers.IO) {
        // Acquiring the permit inside withContext means callers suspend rather than block while
        // another FTP block runs. The finally releases it after success, failure or cancellation.
        ftpSemaphore.acquire()
        try {
            // The rotator supplies the URL, and ftpConnectionBlock gets the URL, origin and block,
            // so the block runs once for each attempt the rotator makes.
            connection.settings.baseUrlRotator.request { url ->
                Napier.i(tag = TAG, message = "FTP connection open (total: ${ftpConnectionCounter + 1})")
                ftpConnectionBlock(url, origin, block)
            }
        } finally {
            ftpSemaphore.release()
        }
    }
}
