/*
 * Implements file operations for a Centauri printer using two channels: requests over the printer
 * connection (listing, file info, start print, delete, transfer termination) and plain HTTP
 * through the base URL rotator (chunked upload, download, thumbnail fetch). Every operation first
 * converts the app's path into a printer path with elegooPath. Listing loads print history in
 * parallel and maps the decoded entries to generic file objects. A thumbnail is fetched directly,
 * and if that fails the printer is asked to generate it. Those generation requests are serialized
 * by a one-permit semaphore, and paths that yield no thumbnail are remembered and skipped
 * afterwards.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.centauri.connection.CentauriConnection
import de.norlevo.octoapp.engine.centauri.dto.CentauriFileInfo
import de.norlevo.octoapp.engine.centauri.dto.CentauriFileList
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriRequest
import de.norlevo.octoapp.engine.centauri.mappers.map
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.models.commands.FileCommand
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileList
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.models.files.PrintStartSettings
import de.norlevo.octoapp.engine.utils.CryptoUtils
import de.norlevo.octoapp.sharedcommon.Constants
import de.norlevo.octoapp.sharedcommon.ext.formatAsSecondsDuration
import de.norlevo.octoapp.sharedcommon.ext.formatAsSecondsEta
import de.norlevo.octoapp.sharedcommon.ext.formatAsWeight
import de.norlevo.octoapp.sharedcommon.http.framework.disabledConnectionEstiablishedTimeout
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.onUpload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readAvailable
import java.io.FileNotFoundException
import java.util.Collections
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * The httpClient factory is called again for every HTTP request rather than being held as a single
 * instance.
 */
class CentauriFilesApi(
    private val connection: CentauriConnection,
    private val httpClient: () -> HttpClient,
) : FilesApi {

    /**
     * Has a single permit, so only one GetFileInfo request is in flight per instance.
     * requestPrintFileDetails acquires it by polling rather than by suspending on acquire().
     */
    private val thumbnailSemaphore = Semaphore(1)
    private val tag = "CentauriFilesApi"
    /**
     * Holds the exact path strings whose file info returned a "(null)" thumbnail. Entries are only
     * ever added, so such a path keeps returning null for the lifetime of this instance. The list
     * is synchronized because concurrent coroutines read and append to it.
     */
    private val invalidPrintFiles = Collections.synchronizedList(mutableListOf<String>())

    override suspend fun getAllFiles(origin: FileOrigin): FileList {
        // Free space is read from the attributes of the latest status the event handler has
        // received, not from the listing response.
        val card = connection.eventHandler.withLastEventsReceived(tag) { _, status -> status.attributes }
        // Passing isDirectory = true makes getFile take the Folder branch, so this cast matches
        // what getFile returns.
        val root = getFile(origin, "/", true) as FileObject.Folder
        return FileList(files = root, free = card.remainingMemory)
    }


    /**
     * For a file, the parent folder is listed and the entry is then picked from that listing,
     * because the request works on folders. The history fetch runs concurrently and is awaited
     * only when the entries are mapped.
     */
    override suspend fun getFile(origin: FileOrigin, path: String, isDirectory: Boolean): FileObject {
        return withContext(Dispatchers.IO) {
            // Get history in parallel, should be loaded until we process the files
            val history = async { connection.printHistory() }

            // Perform request
            val elegooPath = elegooPath(origin, path).let { if (isDirectory) it else it.substringBeforeLast("/") }
            // The result arrives as a raw JSON string and is decoded here into CentauriFileList.
            val result = connection.requestHandler.sendRequestWithResult(
                request = CentauriRequest(
                    method = CentauriRequest.Command.ListFiles,
                    params = mapOf(
                        "Url" to JsonPrimitive(elegooPath)
                    )
                ),
            ).let { response ->
                try {
                    engineJson.decodeFromString<CentauriFileList>(response)
                } catch (e: SerializationException) {
                    // The payload is logged and the exception rethrown, so the caller still sees
                    // the decoding failure.
                    Napier.e(tag = "PrinterRequestHandler", message = "Failed to decode response: $response", throwable = e)
                    throw e
                }
            }

            // Map all files to their generic representation
            val files = result.map(origin, history.await())

            // The folder keeps the caller's path unchanged as both path and display; only the
            // listing request used the printer form.
            if (isDirectory) {
                FileObject.Folder(
                    name = path.substringAfterLast("/"),
                    origin = origin,
                    path = path,
                    display = path,
                    children = files,
                )
            } else {
                // Both sides are normalised through elegooPath, so differently written paths still
                // match. For example, Gcode paths "a.gcode" and "/local/a.gcode" both become
                // "/local/a.gcode". When no entry matches, a FileNotFoundException is thrown.
                files.firstOrNull { getElegooPath(it) == elegooPath(origin, path) }
                    ?: throw FileNotFoundException("Looked for $path but no file was found")
            }
        }
    }

    /**
     * The start-print parameters come from the settings built in getPrintStartSettings, looked up
     * by key. The toggles become 1 or 0, with 0 used when a key is missing or its value is not a
     * Boolean. bed_texture is parsed from its string, so "1" sends 1 and a missing value sends 2.
     * A value that is not numeric would make toInt throw.
     */
    override suspend fun executeFileCommand(file: FileReference, command: FileCommand) {
        when (command) {
            is FileCommand.CopyFile -> throw IllegalStateException("Copying files is not supported on Elegoo")
            is FileCommand.MoveFile -> throw IllegalStateException("Moving/renaming files is not supported on Elegoo")
            is FileCommand.PrintFile -> connection.requestHandler.sendElegooRequest(
                request = CentauriRequest(
                    method = CentauriRequest.Command.StartPrint,
                    params = mapOf(
                        "Filename" to JsonPrimitive(getElegooPath(file)),
                        "StartLayer" to JsonPrimitive(0),
                        "Calibration_switch" to JsonPrimitive(
                            (command.settings.settings.firstOrNull { it.key == "level" }?.value as? Boolean ?: false).toInt()
                        ),
                        "Tlp_Switch" to JsonPrimitive(
                            (command.settings.settings.firstOrNull { it.key == "timelapse" }?.value as? Boolean ?: false).toInt()
                        ),
                        "PrintPlatformType" to JsonPrimitive(
                            (command.settings.settings.firstOrNull { it.key == "bed_texture" }?.value as? String ?: "2").toInt()
                        ),
                    )
                )
            )
        }
    }

    override suspend fun deleteFile(fileObject: FileReference) {
        // A one-element array holding the printer path. It goes into FileList for a File object
        // and into FolderList for a Folder object, and the other list is sent empty.
        val paths = JsonArray(listOf(JsonPrimitive(getElegooPath(fileObject))))
        connection.requestHandler.sendElegooRequest(
            request = CentauriRequest(
                method = CentauriRequest.Command.DeleteFile,
                params = mapOf(
                    "FileList" to if (fileObject is FileObject.File) paths else JsonArray(emptyList()),
                    "FolderList" to if (fileObject is FileObject.Folder) paths else JsonArray(emptyList()),
                )
            )
        )
        // The UpdatedFiles event is emitted locally right after the delete request, so listeners
        // refresh without waiting for the printer.
        connection.eventHandler.emitEvent(Event.MessageReceived(Message.Event.UpdatedFiles))
    }

    /**
     * Folders cannot be created on this printer; this always throws.
     */
    override suspend fun createFolder(parent: FileReference.Folder, name: String) = throw IllegalStateException("Folders are not supported on Elegoo")

    override suspend fun uploadFile(parent: FileReference.Folder, input: InputProvider, name: String, progressUpdate: (Float) -> Unit) {
        // The input is read completely here for MD5 and size, then opened again by block() for
        // streaming. The provider must therefore return a fresh stream on each call.
        val (fileMD5, fileSize) = CryptoUtils.computeMD5HexAndSize(input)
        val uuid = UUID.randomUUID().toString()
        // Each chunk is 1 MiB (1,048,576 bytes). Every chunk is posted as its own request, and all
        // chunks share one Uuid, TotalSize and MD5.
        val chunkLength = 1024 * 1024

        try {
            // Start streaming upload in chunks
            input.block().use { sourceUploadStream ->
                val buffer = ByteArray(chunkLength)
                var offset = 0

                while (offset < fileSize) {
                    var totalRead = 0
                    // loop until chunk is fully read or EOF
                    while (totalRead < chunkLength) {
                        // readAvailable may return fewer bytes than asked for. This inner loop
                        // keeps filling the buffer until the chunk is full or the stream reports
                        // no more data.
                        val r = sourceUploadStream.readAvailable(buffer, totalRead, chunkLength - totalRead)
                        if (r <= 0) break
                        totalRead += r
                    }
                    // If the stream ends before fileSize bytes have arrived, the loop stops
                    // quietly with the upload short.
                    if (totalRead == 0) break

                    val chunkOffset = offset
                    // Check is 1 only for the last chunk. For example, a 2,621,440-byte file is
                    // sent at offsets 0, 1,048,576 and 2,097,152. The last chunk has 524,288 bytes
                    // and is the only one whose end reaches fileSize.
                    val isChunkFullyRead = offset + totalRead >= fileSize
                    // The data is copied because the buffer is overwritten by the next read while
                    // the multipart body may still reference it.
                    val chunkData = buffer.copyOf(newSize = totalRead)

                    // The rotator supplies the base URL as `it`, and the request targets its
                    // uploadFile/upload path.
                    connection.settings.baseUrlRotator.request {
                        httpClient().request {
                            method = HttpMethod.Post
                            setBody(
                                MultiPartFormDataContent(
                                    formData {
                                        append("TotalSize", fileSize)
                                        append("Uuid", uuid)
                                        append("Offset", chunkOffset)
                                        append("Check", if (isChunkFullyRead) 1 else 0)
                                        append("S-File-MD5", fileMD5)
                                        append(
                                            key = "File",
                                            value = chunkData,
                                            headers = Headers.build {
                                                append(HttpHeaders.ContentDisposition, "form-data; name=\"File\"; filename=\"$name\"")
                                                append(HttpHeaders.ContentType, ContentType.Application.OctetStream.contentType)
                                            },
                                        )
                                    }
                                )
                            )
                            urlFromPath(it, "uploadFile", "upload")
                            // Progress covers the whole file, not the current chunk. For example,
                            // chunkOffset 1,048,576 with 524,288 bytes sent of a 2,097,152-byte
                            // file reports 0.75.
                            onUpload { bytesSentTotal, _ ->
                                progressUpdate((chunkOffset + bytesSentTotal) / fileSize.toFloat())
                            }
                            attributes.put(Constants.suppressLogging, true)
                            attributes.put(disabledConnectionEstiablishedTimeout, true)
                            timeout {
                                // Each chunk request gets a 60-second socket timeout.
                                socketTimeoutMillis = 60_000
                            }
                        }
                    }
                    // Advance offset by actual bytes read (may be <= chunkLength)
                    offset += totalRead
                }
            }
        } catch (error: Exception) {
            // Any exception, including cancellation, lands here. The printer is told to drop the
            // partial transfer identified by the Uuid and file name.
            Napier.w(tag = tag, message = "Upload failed or cancelled, terminating transfer on printer", throwable = error)
            // A failure of the terminate request is ignored, so the error that is rethrown is
            // always the original upload error.
            runCatching {
                connection.requestHandler.sendElegooRequest(
                    request = CentauriRequest(
                        method = CentauriRequest.Command.TerminateFileTransfer,
                        params = mapOf(
                            "Uuid" to JsonPrimitive(uuid),
                            "FileName" to JsonPrimitive(name),
                        )
                    )
                )
            }
            throw error
        }

        // Wait for the printer to report the file is processed
        withTimeoutOrNull(10.seconds) {
            Napier.i(tag = tag, message = "File uploaded, waiting for processing...")
            connection.eventHandler.passiveEventFlow().first {
                it is Event.MessageReceived && it.message == Message.Event.UpdatedFiles
            }
        }
    }

    /**
     * The printer path is split on "/" into URL segments below the rotator's base URL.
     * expectSuccess makes a non-2xx status throw instead of reaching consume. The body channel is
     * only valid while consume runs inside execute.
     */
    override suspend fun <T> downloadFile(
        file: FileReference.File,
        progressUpdate: (Float) -> Unit,
        consume: suspend (ByteReadChannel) -> T
    ): T = connection.settings.baseUrlRotator.request {
        httpClient().prepareRequest {
            urlFromPath(it, *getElegooPath(file).split("/").toTypedArray())
            expectSuccess = true
            // Progress is reported only when the response carries a Content-Length.
            onDownload { bytesReceived, contentLength ->
                contentLength?.let { length -> progressUpdate(bytesReceived / length.toFloat()) }
            }
            header("Cache-Control", "no-store, no-cache")
            attributes.put(Constants.suppressLogging, true)
            method = HttpMethod.Get
        }.execute { response ->
            consume(response.bodyAsChannel())
        }
    }

    suspend fun downloadThumbnail(path: String): ByteArray {
        // Builds the direct thumbnail URL from the file path. For example,
        // "thumbnail:/local/a.gcode" becomes "/thumbnail/a.gcode.png".
        var thumbnailPath = "/thumbnail/${path.removePrefix("thumbnail:").removePrefix("/local").removePrefix("/")}.png"

        // First we try if the thumbnail is downloadable already
        val testResponse = connection.settings.baseUrlRotator.request {
            httpClient().request {
                urlFromPath(it, *thumbnailPath.split("/").toTypedArray())
                Napier.d(tag = tag, message = "Testing if thumbnail exists: $url")
                attributes.put(Constants.suppressLogging, true)
                method = HttpMethod.Get
            }
        }

        // If so, download it
        if (testResponse.status == HttpStatusCode.OK) {
            return testResponse.bodyAsBytes()
        }

        // If not, ask printer to create it
        Napier.d(tag = tag, message = "Thumbnail does not exist, requesting creation: $thumbnailPath")
        // The original path, including any "thumbnail:" prefix, is passed on;
        // requestPrintFileDetails strips that prefix itself and uses the unstripped string as its
        // invalid-path key.
        thumbnailPath = requestPrintFileDetails(path)?.thumbnailPath ?: throw IllegalStateException("Unable to generate a thumbnail")

        // And download the new thumbnail
        val createdThumbnailResponse = connection.settings.baseUrlRotator.request {
            httpClient().request {
                urlFromPath(it, *thumbnailPath.split("/").toTypedArray())
                attributes.put(Constants.suppressLogging, true)
                method = HttpMethod.Get
            }
        }
        // This second response is returned without checking its status.
        return createdThumbnailResponse.bodyAsBytes()
    }

    /**
     * Returns null in three cases: the path is in invalidPrintFiles, the printer reports a
     * "(null)" thumbnail, or any exception occurs (which is logged). The semaphore is held only
     * while the GetFileInfo request runs.
     */
    private suspend fun requestPrintFileDetails(path: String): PrintFileDetails? {
        if (invalidPrintFiles.contains(path)) {
            Napier.d(tag = tag, message = "Printer is unable to generate a print file details (2)")
            return null
        }

        // Polls every 3 seconds instead of suspending on the semaphore, so waiting callers are not
        // served in arrival order.
        while (!thumbnailSemaphore.tryAcquire()) {
            Napier.d(tag = tag, message = "Waiting for thumbnail semaphore...")
            delay(3.seconds)
        }

        return try {
            Napier.d(tag = tag, message = "Acquired thumbnail semaphore")

            val result = connection.requestHandler.sendRequestWithResult(
                request = CentauriRequest(
                    method = CentauriRequest.Command.GetFileInfo,
                    params = mapOf(
                        "Url" to JsonPrimitive(path.removePrefix("thumbnail:"))
                    )
                ),
            ).let { response ->
                try {
                    engineJson.decodeFromString<CentauriFileInfo>(response)
                } catch (e: SerializationException) {
                    Napier.e(tag = "PrinterRequestHandler", message = "Failed to decode response: $response", throwable = e)
                    throw e
                }
            }

            // Only the encoded path of the returned thumbnail URL is kept. The later download then
            // goes through the rotator's base URL instead of the host in that URL.
            val thumbnail = result.fileInfo.thumbnail.toUrl().encodedPath
            // A thumbnail ending in "(null)" means the printer produced none. The path is recorded
            // so later calls skip the request.
            if (thumbnail.endsWith("(null)")) {
                invalidPrintFiles.add(path)
                null
            } else {
                Napier.d(tag = tag, message = "Thumbnail created: $thumbnail")
                PrintFileDetails(
                    thumbnailPath = thumbnail,
                    estimatedDuration = result.fileInfo.estTime?.seconds,
                    estimatedWeight = result.fileInfo.estWeight,
                )
            }
        } catch (e: Exception) {
            Napier.e(tag = tag, message = "Failed to download thumbnail", throwable = e)
            null
        } finally {
            // Runs on every exit after the permit was acquired, including the catch path, so the
            // permit is always returned.
            Napier.d(tag = tag, message = "Releasing thumbnail semaphore")
            thumbnailSemaphore.release()
        }
    }

    /**
     * The description joins the ETA, duration and weight with ", ", skipping whichever estimate is
     * missing. It becomes null when both are absent or the details request returned null. For
     * example, an estimate of 3600 seconds yields "<eta> (<duration>)", followed by the formatted
     * weight when one exists.
     */
    override suspend fun getPrintStartSettings(fileObject: FileReference.File) = PrintStartSettings(
        description = requestPrintFileDetails(getElegooPath(fileObject))?.let {
            listOfNotNull(
                it.estimatedDuration?.let { d ->
                    val seconds = d.inWholeSeconds
                    "${seconds.formatAsSecondsEta(showLabel = false)} (${seconds.formatAsSecondsDuration()})"
                },
                it.estimatedWeight?.formatAsWeight()
            ).joinToString().ifBlank { null }
        },
        settings = listOf(
            PrintStartSettings.Setting.ToggleSetting(
                key = "pre_download_gcode",
                label = getString("start_print_settings___pre_download_gcode"),
                value = true,
                kind = PrintStartSettings.Kind.PreDownloadGcode
            ),
            PrintStartSettings.Setting.ToggleSetting(
                key = "timelapse",
                label = getString("start_print_settings___timelapse"),
                value = false,
                kind = PrintStartSettings.Kind.Timelapse
            ),
            PrintStartSettings.Setting.ToggleSetting(
                key = "level",
                label = getString("start_print_settings___level_bed"),
                value = false,
                kind = PrintStartSettings.Kind.LevelBed
            ),
            PrintStartSettings.Setting.RevolvingOptionSetting(
                key = "bed_texture",
                label = getString("start_print_settings___bed_texture"),
                value = "2",
                kind = PrintStartSettings.Kind.BedTexture,
                options = listOf(
                    PrintStartSettings.Setting.RevolvingOptionSetting.Option(
                        value = "1",
                        label = getString("start_print_settings___bed_texture___smooth")
                    ),
                    PrintStartSettings.Setting.RevolvingOptionSetting.Option(
                        value = "2",
                        label = getString("start_print_settings___bed_texture___textured")
                    ),
                )
            ),
        )
    )

    /**
     * Holds the thumbnail path together with optional duration and weight estimates from a single
     * GetFileInfo response.
     */
    private data class PrintFileDetails(
        val thumbnailPath: String,
        val estimatedDuration: Duration?,
        val estimatedWeight: Float?,
    )

    /**
     * Converts a reference's origin and path into the printer's path form.
     */
    private fun getElegooPath(file: FileReference) = elegooPath(file.origin, file.path)

    /**
     * Normalises any leading origin prefix and drops a trailing slash. For Gcode, "sub/a.gcode"
     * and "/local/sub/a.gcode" both give "/local/sub/a.gcode", and "/" gives "/local". For an
     * Other origin named usb, "/x" gives "/usb/x". SdCard throws IllegalStateException.
     */
    private fun elegooPath(origin: FileOrigin, path: String) = when (origin) {
        FileOrigin.Gcode -> "/local/${path.removePrefix("/local").removePrefix("/")}".removeSuffix("/")
        is FileOrigin.Other -> "/${origin.name}/${path.removePrefix("/${origin.name}").removePrefix("/")}".removeSuffix("/")
        FileOrigin.SdCard -> error("SD card not supported on Elegoo")
    }

    /**
     * Converts a Boolean into the 1 or 0 the print request expects for its switch flags.
     */
    private fun Boolean.toInt() = if (this) 1 else 0
}
