/*
 * Implements FilesApi against Moonraker for the gcodes root. Listing, metadata, folder creation,
 * deletion, moving, copying and print start are JSON-RPC calls through MoonrakerRequestHandler.
 * Uploads and downloads are plain HTTP requests sent with the shared HttpClient to a base URL from
 * the BaseUrlRotator. Paths from the app are relative to the root: rootPath prefixes the root for
 * methods that take a full path, while metadata and print start get the bare relative path. A
 * private mapper turns Moonraker metadata into FileObject.File with thumbnails and localized
 * detail groups. Changing commands then emit an UpdatedFiles event.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.commands.FileCommand
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileList
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerEventHandler
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.connection.fetchResult
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerDirectoryContent
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileActionResult
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileMetadata
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileReferenceList
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerCopyFileParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerCreateDirectoryParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerDeleteDirectoryParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerDeleteFileParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerGetDirectoryParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerListFilesParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerMoveFileParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerFilesMetadataParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerStartPrintParams
import de.norlevo.octoapp.engine.moonraker.mappers.map
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import de.norlevo.octoapp.sharedcommon.ext.format
import de.norlevo.octoapp.sharedcommon.ext.formatAsFileSize
import de.norlevo.octoapp.sharedcommon.ext.formatAsLayerHeight
import de.norlevo.octoapp.sharedcommon.ext.formatAsLength
import de.norlevo.octoapp.sharedcommon.ext.formatAsSecondsDuration
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.ktor.client.HttpClient
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import kotlin.time.Instant

/**
 * The files of the "gcodes" root. Listing and changes go through JSON-RPC, uploads and downloads
 * through Moonraker's HTTP file endpoints.
 */
class MoonrakerFilesApi internal constructor(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
    private val requestHandler: MoonrakerRequestHandler,
    private val eventHandler: MoonrakerEventHandler,
) : FilesApi {

    /**
     * The only root this API lists and changes; timelapse downloads name their own root through
     * download.
     */
    private val root = "gcodes"

    /**
     * Example: "/prints/a.gcode" becomes "gcodes/prints/a.gcode". A blank or "/" path is filtered
     * out and yields just "gcodes".
     */
    private fun rootPath(path: String) = listOf(root, path.trim('/')).filter { it.isNotEmpty() }.joinToString("/")

    /**
     * One call lists the whole root; origin is only passed through to the mapper.
     */
    override suspend fun getAllFiles(origin: FileOrigin): FileList = requestHandler.fetchResult(
        method = "server.files.list",
        params = MoonrakerListFilesParams(root = root),
        type = MoonrakerFileReferenceList::class,
    ).map(origin)

    /**
     * isDirectory picks between a one-level directory listing and a single file's metadata.
     */
    override suspend fun getFile(origin: FileOrigin, path: String, isDirectory: Boolean): FileObject = if (isDirectory) {
        // The folder's own path goes through rootPath because this method takes a path that
        // includes the root.
        val content = requestHandler.fetchResult(
            method = "server.files.get_directory",
            params = MoonrakerGetDirectoryParams(path = rootPath(path), extended = true),
            type = MoonrakerDirectoryContent::class,
        )
        // Builds the prefix for child paths. Example: "/prints/" gives "prints/", so child
        // "a.gcode" becomes "prints/a.gcode"; at the root the child keeps its bare name.
        val prefix = path.trim('/').let { if (it.isEmpty()) "" else "$it/" }
        // Entries without a name are dropped. Subfolders come before files, and subfolders get no
        // children of their own, so the listing is not recursive.
        FileObject.Folder(
            path = path.trim('/'),
            origin = origin,
            children = content.dirs.orEmpty().mapNotNull { dir ->
                dir.dirname?.let { FileObject.Folder(path = prefix + it, origin = origin) }
            } + content.files.orEmpty().mapNotNull { file ->
                file.filename?.let { file.map(path = prefix + it, origin = origin) }
            },
        )
    } else {
        // Metadata takes the path relative to the gcodes root, without the root prefix.
        requestHandler.fetchResult(
            method = "server.files.metadata",
            params = MoonrakerServerFilesMetadataParams(filename = path.trim('/')),
            type = MoonrakerFileMetadata::class,
        ).map(path = path.trim('/'), origin = origin)
    }

    /**
     * Thumbnails are given relative to the file's folder and downloaded through Moonraker's file
     * endpoint of the gcodes root. The details list what the slicer wrote and the file itself.
     */
    private fun MoonrakerFileMetadata.map(path: String, origin: FileOrigin) = FileObject.File(
        path = path,
        origin = origin,
        size = size,
        date = modified ?: Instant.DISTANT_PAST,
        type = "gcode",
        typePath = listOf("machinecode", "gcode"),
        hash = uuid,
        thumbnails = thumbnails.orEmpty().mapNotNull { thumbnail ->
            val relativePath = thumbnail.relativePath ?: return@mapNotNull null
            // Missing sizes become 0, and thumbnails without a path are dropped. Example: file
            // "prints/a.gcode" with thumbnail ".thumbs/a.png" gives
            // "server/files/gcodes/prints/.thumbs/a.png". For a file at the root,
            // substringBeforeLast returns an empty part, which the filter removes.
            FileReference.File.Thumbnail(
                width = thumbnail.width ?: 0,
                height = thumbnail.height ?: 0,
                path = listOf("server/files", root, path.substringBeforeLast("/", ""), relativePath).filter { it.isNotEmpty() }.joinToString("/"),
            )
        },
        metadataGroups = listOf(
            FileObject.File.MetadataGroup(
                name = getString("file_manager___file_details___print_info"),
                metadata = listOf(
                    "file_manager___file_details___print_time" to estimatedTime?.formatAsSecondsDuration(),
                    "file_manager___file_details___layer_height" to layerHeight?.formatAsLayerHeight(),
                    "file_manager___file_details___filament_total_length" to filamentTotal?.formatAsLength(metric = false),
                ).details(),
            ),
            FileObject.File.MetadataGroup(
                name = getString("file_manager___file_details___file"),
                metadata = listOf(
                    "file_manager___file_details___name" to path.substringAfterLast("/"),
                    "file_manager___file_details___path" to path,
                    "file_manager___file_details___file_size" to size?.formatAsFileSize(),
                    "file_manager___file_details___uploaded" to modified?.format(),
                ).details(),
            ),
        ).filter { it.metadata.isNotEmpty() },
    )

    /**
     * Drops entries whose value is null and turns each key into a localized label, keeping the key
     * as id. A group left empty is then removed by the caller's filter.
     */
    private fun List<Pair<String, String?>>.details() = filter { it.second != null }.map { (key, value) ->
        FileObject.File.MetadataItem(name = getString(key), id = key, value = value)
    }

    /**
     * Sends the file as multipart form data to Moonraker's upload endpoint and fails with
     * PrinterApiException on any status other than success.
     */
    override suspend fun uploadFile(parent: FileReference.Folder, input: InputProvider, name: String, progressUpdate: (Float) -> Unit) {
        // The rotator supplies the base URL. The status is checked only after the request returns.
        val response = baseUrlRotator.request { url ->
            httpClient.post {
                // Targets <base>/server/files/upload.
                urlFromPath(url, "server", "files", "upload")
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            // root and path together select the target folder. The parent path is
                            // trimmed of slashes because it is relative to the root.
                            append("root", root)
                            append("path", parent.path.trim('/'))
                            append(
                                key = "file",
                                value = input,
                                headers = Headers.build {
                                    // Moonraker takes the stored file name from this filename, not
                                    // from the input.
                                    append(HttpHeaders.ContentDisposition, "filename=\"$name\"")
                                    append(HttpHeaders.ContentType, ContentType.Application.OctetStream.toString())
                                },
                            )
                        }
                    )
                )
                // Progress is a fraction from 0 to 1. Sent 512 of a 2048-byte total reports 0.25;
                // with an unknown or zero total nothing is reported.
                onUpload { sent, total -> total?.takeIf { it > 0 }?.let { progressUpdate(sent / it.toFloat()) } }
            }
        }
        // The builder turns off expectSuccess, so error statuses come back as responses and are
        // turned into an exception with URL, status and body here.
        if (!response.status.isSuccess()) {
            throw PrinterApiException(response.call.request.url, response.status.value, response.bodyAsText())
        }
    }

    /**
     * Downloads from the gcodes root through download.
     */
    override suspend fun <T> downloadFile(file: FileReference.File, progressUpdate: (Float) -> Unit, consume: suspend (ByteReadChannel) -> T): T =
        download(root = root, path = file.path, progressUpdate = progressUpdate, consume = consume)

    /**
     * Downloads a file of any root, e.g. a timelapse video.
     */
    internal suspend fun <T> download(root: String, path: String, progressUpdate: (Float) -> Unit, consume: suspend (ByteReadChannel) -> T): T =
        baseUrlRotator.request { url ->
            httpClient.prepareGet {
                // Example: root "timelapse" and path "/sub/a.mp4" give
                // server/files/timelapse/sub/a.mp4, with each path part passed as its own segment.
                urlFromPath(url, "server", "files", root, *path.trim('/').split("/").toTypedArray())
                // Reports the same fraction as the upload, and only when the total is known and
                // above zero.
                onDownload { received, total -> total?.takeIf { it > 0 }?.let { progressUpdate(received / it.toFloat()) } }
                // Asks caches neither to serve nor to keep a stored copy.
                header("Cache-Control", "no-store, no-cache")
            }.execute { response ->
                if (!response.status.isSuccess()) {
                    // Thrown inside execute, before consume sees any body.
                    throw PrinterApiException(response.call.request.url, response.status.value, response.bodyAsText())
                }
                // consume reads the body as a stream while the response is still open; its result
                // is returned through execute and request.
                consume(response.bodyAsChannel())
            }
        }

    /**
     * Creates a folder under the parent through JSON-RPC.
     */
    override suspend fun createFolder(parent: FileReference.Folder, name: String) {
        // Example: parent "/prints/" and name "new" give "prints/new", then "gcodes/prints/new".
        // For a root parent, the leading slash is trimmed away by rootPath.
        requestHandler.fetchResult(
            method = "server.files.post_directory",
            params = MoonrakerCreateDirectoryParams(path = rootPath("${parent.path.trim('/')}/$name")),
            type = MoonrakerFileActionResult::class,
        )
    }

    override suspend fun deleteFile(fileObject: FileReference) {
        // Folders and files use different JSON-RPC methods.
        if (fileObject is FileReference.Folder) {
            // force is set, so Moonraker also removes a folder that still has contents.
            requestHandler.fetchResult(
                method = "server.files.delete_directory",
                params = MoonrakerDeleteDirectoryParams(path = rootPath(fileObject.path), force = true),
                type = MoonrakerFileActionResult::class,
            )
        } else {
            // Unlike executeFileCommand, a delete emits no UpdatedFiles event.
            requestHandler.fetchResult(
                method = "server.files.delete_file",
                params = MoonrakerDeleteFileParams(path = rootPath(fileObject.path)),
                type = MoonrakerFileActionResult::class,
            )
        }
    }

    /**
     * Runs the command and then emits UpdatedFiles. If a call throws, no event is emitted.
     */
    override suspend fun executeFileCommand(file: FileReference, command: FileCommand) {
        // Move and copy send both the source and the destination through rootPath.
        when (command) {
            is FileCommand.MoveFile -> requestHandler.fetchResult(
                method = "server.files.move",
                params = MoonrakerMoveFileParams(source = rootPath(file.path), dest = rootPath(command.destination)),
                type = MoonrakerFileActionResult::class,
            )

            is FileCommand.CopyFile -> requestHandler.fetchResult(
                method = "server.files.copy",
                params = MoonrakerCopyFileParams(source = rootPath(file.path), dest = rootPath(command.destination)),
                type = MoonrakerFileActionResult::class,
            )

            is FileCommand.PrintFile -> {
                // Sent with sendRequest, so no result is decoded. For a File reference, the event
                // handler is then given the file so it can inject an interpolated print start.
                requestHandler.sendRequest(
                    request = MoonrakerRpcRequest(
                        params = MoonrakerStartPrintParams(filename = file.path.trim('/')),
                        method = "printer.print.start",
                    ),
                    longTimeout = false,
                )
                (file as? FileReference.File)?.let { eventHandler.injectInterpolatedPrintStart(it) }
            }
        }
        // Emitted after every one of the three commands, including print start.
        eventHandler.emitEvent(Event.MessageReceived(Message.Event.UpdatedFiles))
    }
}
