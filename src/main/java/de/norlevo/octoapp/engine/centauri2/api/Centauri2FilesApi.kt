/*
 * Talks to a Centauri 2 printer's file features: listing, file details, print start, deletion,
 * thumbnails, upload and download. Most calls send Centauri2Request commands through the
 * connection's request handler and decode the JSON replies with decodeResponse. Upload and
 * download instead use plain HTTP on port 80 of the host chosen by the base URL rotator, after
 * checkNotBusy checks the last status events. getPrintStartSettings builds the setting keys
 * (centauri2_auto_refill, centauri2_filament_slot_N and others) that executeFileCommand later
 * reads back to configure the StartPrint request. Deletion and upload end by emitting an
 * UpdatedFiles event after a three-second pause.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection
import de.norlevo.octoapp.engine.centauri2.dto.Centauri2FileDetails
import de.norlevo.octoapp.engine.centauri2.dto.Centauri2FileInfo
import de.norlevo.octoapp.engine.centauri2.dto.Centauri2FileList
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Request
import de.norlevo.octoapp.engine.centauri2.exceptions.Centauri2PrinterBusyException
import de.norlevo.octoapp.engine.centauri2.mappers.Centauri2FolderReference
import de.norlevo.octoapp.engine.centauri2.mappers.toFileObject
import de.norlevo.octoapp.engine.centauri2.mappers.toFileReference
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.models.commands.FileCommand
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileList
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.models.files.PrintStartSettings
import de.norlevo.octoapp.sharedcommon.Constants
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.util.decodeBase64Bytes
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readAvailable
import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import org.kotlincrypto.hash.md.MD5
import kotlin.time.Duration.Companion.seconds

/**
 * Upload and download always target this port on the rotator's host, whatever port the base URL
 * itself carries.
 */
private const val Centauri2HttpPort = 80
/**
 * Upload chunk size of 1 MiB (1,048,576 bytes); each chunk is sent as its own PUT with a
 * Content-Range header.
 */
private const val Centauri2UploadChunkSize = 1024 * 1024

private const val logTag = "Centauri2FilesApi"

/**
 * httpClient is a factory called for each download, while uploads build and close their own
 * client.
 */
class Centauri2FilesApi(
    private val connection: Centauri2Connection,
    private val httpClient: () -> HttpClient,
    private val canvasApi: Centauri2CanvasApi,
) : FilesApi {

    /** The entries the printer lists in the folder at [path] of each storage medium of [origin]. */
    private suspend fun listFiles(origin: FileOrigin, path: String): List<Centauri2FileInfo> {
        // Gcode queries both the internal and the USB medium and merges the results; SdCard fails
        // before any request is sent.
        val storageMedia = when (origin) {
            FileOrigin.Gcode -> listOf("local", "u-disk")
            is FileOrigin.Other -> listOf(origin.name)
            FileOrigin.SdCard -> error("SD card not supported on Centauri 2")
        }
        // Pages are fetched 50 at a time: 120 files take pages of 50, 50 and 20 entries, and the
        // short page ends the loop. A folder with exactly 50 entries costs one more request that
        // returns an empty page.
        val pageSize = 50
        val allFiles = mutableListOf<Centauri2FileInfo>()

        for (storage in storageMedia) {
            var page = 1
            while (true) {
                val result = runCatching {
                    val body = connection.requestHandler.sendRequestWithResult(
                        Centauri2Request(
                            Centauri2Request.Command.GetFileList,
                            mapOf(
                                "storage_media" to JsonPrimitive(storage),
                                "path" to JsonPrimitive(path),
                                "page" to JsonPrimitive(page),
                                "page_size" to JsonPrimitive(pageSize),
                            )
                        ),
                        false
                    )
                    body.decodeResponse<Centauri2FileList>()
                }

                // A failed page only stops the current medium: entries from earlier pages are kept
                // and the next medium is still queried, so one failing medium does not hide the
                // others' files.
                val listError = result.exceptionOrNull()
                if (listError != null) {
                    Napier.w("Failed to list files from $storage", listError, logTag)
                    break
                }

                val fileList = result.getOrThrow()
                // Each entry is tagged with the medium it was listed from, so later detail or
                // thumbnail requests can address that medium.
                allFiles += fileList.fileList.map { it.copy(storageMedia = storage) }
                if (fileList.fileList.size < pageSize) break
                page++
            }
        }
        return allFiles
    }

    override suspend fun getAllFiles(origin: FileOrigin): FileList {
        // Only the root path is listed here; entries that toFileReference maps to null are
        // dropped.
        val fileObjects = listFiles(origin, "/").mapNotNull { it.toFileReference() }
        val rootFolder = Centauri2FolderReference(
            origin = origin,
            path = "/",
            children = fileObjects,
        )

        // Negative values mean the free space is unknown
        val free = runCatching {
            // RemainingMemoryLambda yields -1 when the status has no remaining-memory value, and
            // takeIf turns that into null; any exception also gives null, so the listing still
            // succeeds.
            connection.eventHandler.withLastEventsReceived(logTag, RemainingMemoryLambda()).takeIf { it >= 0 }
        }.getOrNull()

        return FileList(files = rootFolder, free = free)
    }

    override suspend fun getFile(origin: FileOrigin, path: String, isDirectory: Boolean): FileObject {
        if (isDirectory) {
            // The folder name is the last path segment: "/models/parts" gives "parts", while the
            // root "/" leaves an empty string that becomes "/".
            val name = path.substringAfterLast("/").ifEmpty { "/" }
            return FileObject.Folder(
                name = name,
                origin = origin,
                path = path,
                children = listFiles(origin, path).mapNotNull {
                    // Listing entries are rebuilt as details with name, size, layer count,
                    // creation time and medium, so they go through the same toFileObject mapping
                    // as single files; entries it maps to null are skipped.
                    Centauri2FileDetails(it.filename, it.size, layerCount = it.layerCount, createTime = it.createTime, storageMedia = it.storageMedia).toFileObject()
                },
            )
        }

        // For a single file, Gcode always resolves to the internal medium, even though listing
        // also covers the USB medium.
        return try {
            val body = connection.requestHandler.sendRequestWithResult(
                Centauri2Request(
                    Centauri2Request.Command.GetFileDetail,
                    mapOf(
                        "storage_media" to JsonPrimitive(origin.toStorageMedia()),
                        "filename" to JsonPrimitive(path),
                    )
                ),
                false
            )
            val info = body.decodeResponse<Centauri2FileDetails>()
            // A null mapping becomes an exception, which the catch below logs and rethrows like
            // any request or decoding failure.
            info.copy(storageMedia = origin.toStorageMedia()).toFileObject() ?: error("File not found: $path")
        } catch (e: Exception) {
            Napier.w("Failed to get file detail for $path", e, logTag)
            throw e
        }
    }

    override suspend fun executeFileCommand(file: FileReference, command: FileCommand) {
        if (command is FileCommand.PrintFile) {
            // Auto refill is set on the printer through the canvas API before the print request.
            // It defaults to on when the setting is absent or is not a Boolean.
            val autoRefill = command.settings.settings.firstOrNull {
                it.key == "centauri2_auto_refill"
            }?.value as? Boolean ?: true
            canvasApi.setAutoRefill(autoRefill)

            // Reads the filament mapping for tool indices 0 to 3 from the
            // centauri2_filament_slot_N settings that getPrintStartSettings produces. Missing,
            // empty or non-numeric values are dropped rather than kept as gaps: slot 0 = "2", slot
            // 1 absent and slot 2 = "0" give [2, 0].
            val slotMap = (0..3).mapNotNull { slot ->
                val key = "centauri2_filament_slot_$slot"
                command.settings.settings
                    .firstOrNull { it.key == key }
                    ?.value
                    ?.let { it as? String }
                    ?.takeIf { it.isNotEmpty() }
                    ?.toIntOrNull()
            }

            connection.requestHandler.sendRequestWithResult(
                Centauri2Request(
                    Centauri2Request.Command.StartPrint,
                    mapOf(
                        "storage_media" to JsonPrimitive(file.origin.toStorageMedia()),
                        "filename" to JsonPrimitive(file.path),
                        "config" to buildJsonObject {
                            // Each config flag falls back to a fixed value when its setting is
                            // missing or has the wrong type: printer check on, layout "A", forced
                            // bed leveling off.
                            put(
                                "printer_check",
                                command.settings.settings.firstOrNull { s -> s.key == "centauri2_printer_check" }?.value.let { it as? Boolean } ?: true
                            )
                            put(
                                "print_layout",
                                command.settings.settings.firstOrNull { s -> s.key == "centauri2_bed_texture" }?.value.let { it as? String } ?: "A"
                            )
                            put(
                                "bedlevel_force",
                                command.settings.settings.firstOrNull { s -> s.key == "centauri2_bedlevel_force" }?.value.let { it as? Boolean } ?: false
                            )
                            put(
                                "slot_map",
                                JsonArray(slotMap.map { JsonPrimitive(it) })
                            )
                        },
                    )
                ),
                false
            )
        } else {
            // Only PrintFile is handled; every other command fails without contacting the printer.
            throw UnsupportedOperationException("File command $command not supported on Centauri 2")
        }
    }

    override suspend fun deleteFile(fileObject: FileReference) {
        connection.requestHandler.sendRequestWithResult(
            Centauri2Request(
                Centauri2Request.Command.DeleteFile,
                mapOf(
                    "storage_media" to JsonPrimitive(fileObject.origin.toStorageMedia()),
                    "file_path" to JsonArray(listOf(JsonPrimitive(fileObject.path))),
                )
            ),
            false
        )
        // UpdatedFiles is emitted only after a fixed three-second pause, so listeners re-list
        // files after that pause rather than as soon as the delete request returns.
        delay(3.seconds)
        connection.eventHandler.emitEvent(Event.MessageReceived(Message.Event.UpdatedFiles))
    }

    override suspend fun createFolder(parent: FileReference.Folder, name: String) {
        throw UnsupportedOperationException("Creating folders not supported on Centauri 2")
    }

    override suspend fun uploadFile(
        parent: FileReference.Folder,
        input: InputProvider,
        name: String,
        progressUpdate: (progress: Float) -> Unit,
    ) {
        // A blank access code is replaced by a fixed fallback token before it is sent in the
        // X-Token header.
        val token = connection.settings.accessCode.takeIf { it.isNotBlank() } ?: "123456"
        val chunkSize = Centauri2UploadChunkSize

        // Read the content in chunks, computing the MD5 along the way
        val md5 = MD5()
        // The whole input is buffered before any request is sent, because every chunk, including
        // the first, carries the MD5 of the complete file in X-File-MD5.
        val chunks = mutableListOf<ByteArray>()
        var totalBytes = 0

        input.block().use { source ->
            while (true) {
                val buffer = ByteArray(chunkSize)
                var filled = 0
                // readAvailable may return fewer bytes than asked for, so this loop keeps filling
                // the 1 MiB buffer until it is full or the source reports no more data.
                while (filled < buffer.size) {
                    val n = source.readAvailable(buffer, filled, buffer.size - filled)
                    if (n <= 0) break
                    filled += n
                }
                // An empty read marks the end. copyOf trims a final partial chunk, so the digest
                // and Content-Range cover only real bytes. Empty input produces no chunks and
                // therefore no PUT requests.
                if (filled == 0) break
                val chunk = buffer.copyOf(filled)
                md5.update(chunk)
                chunks += chunk
                totalBytes += filled
            }
        }

        val md5Hex = md5.digest().toHexString()
        Napier.i("Uploading $name ($totalBytes bytes, md5=$md5Hex, ${chunks.size} chunks)", tag = logTag)

        // A dedicated client with HttpTimeout installed lets each chunk set its own socket
        // timeout; use closes it once all chunks are sent or an error escapes.
        HttpClient {
            expectSuccess = false
            install(HttpTimeout)
        }.use { uploadClient ->
            connection.settings.baseUrlRotator.request { urlAndHeaders ->
                val host = urlAndHeaders.url.host
                val uploadEndpoint = "http://$host:$Centauri2HttpPort/upload"

                // The busy check runs once per rotator attempt, before the first chunk, and throws
                // when the last status shows a busy machine state.
                checkNotBusy(uploadEndpoint.toUrl())
                var offset = 0
                for (chunk in chunks) {
                    val chunkStart = offset
                    // Ranges are inclusive: a 2,621,440-byte file sends bytes 0-1048575,
                    // 1048576-2097151 and 2097152-2621439, each with /2621440 as the total.
                    val chunkEnd = offset + chunk.size - 1
                    offset += chunk.size

                    val response = uploadClient.put {
                        this.method = HttpMethod.Put
                        this.url(uploadEndpoint)
                        // Overrides the client's expectSuccess = false for this request, so a
                        // non-2xx status throws before the body is inspected.
                        expectSuccess = true
                        header("X-File-Name", name)
                        header("X-File-MD5", md5Hex)
                        header("X-Token", token)
                        header("Content-Range", "bytes $chunkStart-$chunkEnd/$totalBytes")
                        setBody(chunk)
                        timeout {
                            this.socketTimeoutMillis = 60_000
                        }
                    }
                    // Progress is reported after each chunk as bytes sent over total: 0.4, 0.8 and
                    // 1.0 for the 2.5 MiB example.
                    if (totalBytes > 0) progressUpdate(offset.toFloat() / totalBytes)

                    val body = response.bodyAsText()
                    // A body that is not JSON, has no error_code, or has a non-integer code yields
                    // null, and the check below treats that as a failure just like any non-zero
                    // code.
                    val errCode = runCatching {
                        Json.parseToJsonElement(body).jsonObject["error_code"]?.jsonPrimitive?.int
                    }.getOrNull()

                    if (errCode != 0) {
                        error("Upload chunk failed, error_code=$errCode body=$body")
                    }
                    Napier.d("Uploaded chunk up to byte $offset / $totalBytes", tag = logTag)
                }
            }
        }

        Napier.i("Upload of $name complete", tag = logTag)
        // Same pause-then-announce sequence as deleteFile.
        delay(3.seconds)
        connection.eventHandler.emitEvent(Event.MessageReceived(Message.Event.UpdatedFiles))
    }

    override suspend fun <T> downloadFile(
        file: FileReference.File,
        progressUpdate: (progress: Float) -> Unit,
        consume: suspend (ByteReadChannel) -> T,
    ): T {
        // Same fallback token as for uploads, but here it travels as a query parameter rather than
        // a header.
        val token = connection.settings.accessCode.takeIf { it.isNotBlank() } ?: "123456"
        return connection.settings.baseUrlRotator.request { urlAndHeaders ->
            val host = urlAndHeaders.url.host
            val downloadEndpoint = "http://$host:$Centauri2HttpPort/download"
            checkNotBusy(downloadEndpoint.toUrl())
            // The body channel is handed to consume inside execute, while the response is still
            // open, so consume must finish reading before execute returns.
            httpClient().prepareGet(downloadEndpoint) {
                parameter("file_name", file.path)
                parameter("X-Token", token)
                // Progress is only reported when the server sends a positive content length;
                // otherwise progressUpdate is never called.
                onDownload { bytesSentTotal, contentLength ->
                    if (contentLength != null && contentLength > 0) {
                        progressUpdate(bytesSentTotal.toFloat() / contentLength)
                    }
                }
                // Marks the request with the shared suppressLogging attribute, and the
                // Cache-Control header asks for a fresh copy.
                attributes.put(Constants.suppressLogging, true)
                header("Cache-Control", "no-store, no-cache")
            }.execute { response -> consume(response.bodyAsChannel()) }
        }
    }

    private suspend fun checkNotBusy(httpUrl: Url) {
        // CheckNotBusyLambda returns the exception instead of throwing it, so it is raised here in
        // the caller's coroutine.
        val error = connection.eventHandler.withLastEventsReceived("Centauri2FilesApiBusyCheck", CheckNotBusyLambda(httpUrl))
        if (error != null) {
            throw error
        }
    }

    /**
     * Download thumbnail bytes for a file. Throws if no thumbnail is available.
     */
    suspend fun downloadThumbnail(filename: String, storageMedia: String = "local"): ByteArray {
        val body = connection.requestHandler.sendRequestWithResult(
            Centauri2Request(
                Centauri2Request.Command.GetFileThumbnail,
                mapOf(
                    "storage_media" to JsonPrimitive(storageMedia),
                    "file_name" to JsonPrimitive(
                        if (storageMedia == "u-disk") "/${filename.removePrefix("/")}"
                        else filename.removePrefix("/")
                    )
                )
            ),
            false
        )
        // The thumbnail arrives as a Base64 string in the thumbnail field; if it is missing, the
        // call throws instead of returning an empty array.
        val thumbnail = body.decodeResponse<Centauri2FileInfo>().thumbnail
            ?: error("No thumbnail data in response")
        return thumbnail.decodeBase64Bytes()
    }

    override suspend fun getPrintStartSettings(fileObject: FileReference.File): PrintStartSettings {
        // Loading details is best-effort: a failure is logged and detail stays null, which only
        // removes the filament mapping settings below.
        val detail = runCatching {
            val body = connection.requestHandler.sendRequestWithResult(
                Centauri2Request(
                    Centauri2Request.Command.GetFileDetail,
                    mapOf(
                        "storage_media" to JsonPrimitive(fileObject.origin.toStorageMedia()),
                        "filename" to JsonPrimitive(fileObject.path),
                    )
                ),
                false
            )
            body.decodeResponse<Centauri2FileDetails>()
        }.onFailure {
            Napier.w("Failed to get file details for print start settings", it, logTag)
        }.getOrNull()

        // Returns the loaded or active trays paired with their canvas, plus the printer's current
        // auto-refill state, all read from the last status events.
        val (printStatuses, autoRefill) = connection.eventHandler.withLastEventsReceived("Centauri2FilesApiPrintSettings", PrintStartSettingsLambda())

        // Canvas names are added to labels only when the trays come from more than one canvas id;
        // a null id counts as its own value.
        val showCanvasId = printStatuses.map { it.first.canvasId }.distinct().size > 1

        // Trays without an id cannot be selected and are skipped. With two canvases present, tray
        // 2 on canvas 0 gets the label "Canvas 1 - ", then the slot string for 3, then the
        // filament name (or its type if the name is blank), then a circle tag when a color is
        // known.
        val slotOptions = printStatuses.mapNotNull { (canvasFilamentInfo, filamentInfo) ->
            val trayId = filamentInfo.trayId ?: return@mapNotNull null
            val displayName = filamentInfo.filamentName?.ifBlank { null }
                ?: filamentInfo.filamentType?.ifBlank { null }
            val canvasPrefix = if (showCanvasId) "Canvas ${(canvasFilamentInfo.canvasId ?: 0) + 1} - " else ""
            val label = canvasPrefix + getString("start_print_settings___filament_slot", trayId + 1) + (displayName?.let { " - $it" }.orEmpty())
            PrintStartSettings.Setting.RevolvingOptionSetting.Option(
                value = trayId.toString(),
                label = filamentInfo.filamentColor?.let { color -> "$label <circle color=\"$color\">" } ?: label,
            )
        }

        // These values are only initial UI states; executeFileCommand applies its own fallbacks
        // when a setting is missing. The auto-refill toggle starts from the printer's current
        // value.
        val controlSettings = listOf(
            PrintStartSettings.Setting.ToggleSetting(
                key = "centauri2_pre_download_gcode",
                label = getString("start_print_settings___pre_download_gcode"),
                value = true,
                kind = PrintStartSettings.Kind.PreDownloadGcode
            ),
            PrintStartSettings.Setting.ToggleSetting(
                key = "centauri2_printer_check",
                label = getString("start_print_settings___printer_check"),
                value = false
            ),
            PrintStartSettings.Setting.ToggleSetting(
                key = "centauri2_bedlevel_force",
                label = getString("start_print_settings___level_bed"),
                value = false,
                kind = PrintStartSettings.Kind.LevelBed
            ),
            PrintStartSettings.Setting.ToggleSetting(
                key = "centauri2_auto_refill",
                label = getString("start_print_settings___auto_filament_refill"),
                value = autoRefill,
                kind = PrintStartSettings.Kind.AutoRefill
            ),
            PrintStartSettings.Setting.RevolvingOptionSetting(
                key = "centauri2_bed_texture",
                label = getString("start_print_settings___bed_texture"),
                options = listOf(
                    PrintStartSettings.Setting.RevolvingOptionSetting.Option(
                        value = "A",
                        label = getString("start_print_settings___bed_texture___smooth"),
                    ),
                    PrintStartSettings.Setting.RevolvingOptionSetting.Option(
                        value = "B",
                        label = getString("start_print_settings___bed_texture___textured"),
                    ),
                ),
                value = "B",
                kind = PrintStartSettings.Kind.BedTexture,
            ),
        )

        // Produces one mapping setting per color-map entry of the file. It produces none when
        // details failed, the map is empty or no selectable tray exists, which also keeps first()
        // below from running on an empty list.
        val filamentMappingSettings = detail?.colorMap
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { slotOptions.isNotEmpty() }
            ?.mapIndexed { printerToolIndex, colorEntry ->
                val matchingSlot = printStatuses.firstOrNull { (_, filamentInfo) ->
                    val entryColor = colorEntry.color?.removePrefix("#")?.lowercase()
                    val trayColor = filamentInfo.filamentColor?.removePrefix("#")?.lowercase()
                    // Colors match case-insensitively with a leading # ignored, so "#FF0000"
                    // matches "ff0000"; entries or trays without a color never match.
                    entryColor != null && trayColor != null && entryColor == trayColor
                }

                // The default is chosen in this order: the matching tray's id, else the option at
                // the same index as this tool, else the first option. A matching tray without an
                // id also falls through to the index rule.
                val defaultValue = matchingSlot?.second?.trayId?.toString()
                    ?: slotOptions.getOrNull(printerToolIndex)?.value
                    ?: slotOptions.first().value

                val defaultName = getString(
                    "start_print_settings___filament_color",
                    printerToolIndex + 1
                )
                // The entry's own name wins unless it is blank; the default label uses the
                // one-based index, so tool 0 reads as color 1.
                val slotName = colorEntry.name?.ifBlank { null } ?: defaultName
                // Keys use the zero-based tool index, matching the centauri2_filament_slot_N keys
                // that executeFileCommand reads, which covers indices 0 to 3 only.
                PrintStartSettings.Setting.RevolvingOptionSetting(
                    key = "centauri2_filament_slot_$printerToolIndex",
                    label = colorEntry.color?.let { color -> "$slotName <circle color=\"$color\">" } ?: slotName,
                    options = slotOptions,
                    value = defaultValue,
                    group = "filament_mapping",
                    kind = PrintStartSettings.Kind.FilamentMapping,
                )
            }
            ?: emptyList()

        return PrintStartSettings(
            controlSettings + filamentMappingSettings,
            null
        )
    }

    // Decodes a raw response body, logging the body if it can't be decoded
    private inline fun <reified T> String.decodeResponse(): T = if (T::class == Unit::class) {
        // Unit responses skip parsing entirely, so a call expecting no content does not depend on
        // the body being JSON.
        Unit as T
    } else {
        try {
            engineJson.decodeFromString(serializer<T>(), this)
        } catch (e: SerializationException) {
            // Logs the full body so the mismatching payload is visible, then rethrows so callers
            // still see the failure.
            Napier.e("Failed to decode response: $this", e, "PrinterRequestHandler")
            throw e
        }
    }

    private fun FileOrigin.toStorageMedia(): String = when (this) {
        FileOrigin.Gcode -> "local"
        is FileOrigin.Other -> name
        FileOrigin.SdCard -> error("SD card not supported on Centauri 2")
    }
}
