/*
 * Implements FilesApi on OctoPrint's files endpoints, sending every call through the rotator's
 * active base URL. The origin is turned into its OctoPrint path segment with
 * toOcto().toSerialName(), and file paths are split into URL segments by segments(). Listing
 * fetches the origin recursively and wraps the result in a root folder built locally. Uploads and
 * new folders are multipart forms, while move, copy and print are JSON commands posted to the
 * file's own URL. Progress callbacks receive a fraction from 0 to 1.
 */
package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.FilesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.commands.FileCommand
import de.norlevo.octoapp.engine.models.files.FileList
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.octoprint.dto.commands.OctoFileCommand
import de.norlevo.octoapp.engine.octoprint.dto.files.OctoFileList
import de.norlevo.octoapp.engine.octoprint.dto.files.OctoFileObject
import de.norlevo.octoapp.engine.octoprint.mappers.map
import de.norlevo.octoapp.engine.octoprint.mappers.toOcto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.delete
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.utils.io.ByteReadChannel

/**
 * Paths are relative to the origin's root without a leading slash, e.g. "folder/part.gcode".
 */
internal class OctoFilesApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : FilesApi {

    /**
     * The root folder is built here with path "/" and an empty name, holding the mapped children
     * and the free space reported for the origin.
     */
    override suspend fun getAllFiles(origin: FileOrigin): FileList = baseUrlRotator.request {
        httpClient.get {
            urlFromPath(it, "api", "files", origin.toOcto().toSerialName())
            parameter("recursive", true)
        }.body<OctoFileList>()
    }.let { list ->
        FileList(files = FileObject.Folder(path = "/", name = "", origin = origin, children = list.files.map { it.map() }), free = list.free)
    }

    // The origin's root answers a file list rather than a folder object
    override suspend fun getFile(origin: FileOrigin, path: String, isDirectory: Boolean): FileObject = if (isDirectory && path.segments().isEmpty()) {
        // Paths such as "", "/" or "//" have no segments and take this branch. The cast holds
        // because getAllFiles always returns a Folder.
        getAllFiles(origin).files as FileObject.Folder
    } else baseUrlRotator.request {
        httpClient.get {
            urlFromPath(it, "api", "files", origin.toOcto().toSerialName(), *path.segments())
            // Folders are fetched recursively so that their children come with them; files are
            // fetched without the parameter.
            if (isDirectory) parameter("recursive", true)
        }.body<OctoFileObject>()
    }.map()

    override suspend fun uploadFile(parent: FileReference.Folder, input: InputProvider, name: String, progressUpdate: (Float) -> Unit) {
        baseUrlRotator.request {
            httpClient.submitFormWithBinaryData(
                formData = formData {
                    // The file name is sent in the part's Content-Disposition header. The parent
                    // path is sent without slashes at either end, so the root becomes "".
                    append("file", input, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"$name\"") })
                    append("path", parent.path.trim('/'))
                }
            ) {
                urlFromPath(it, "api", "files", parent.origin.toOcto().toSerialName())
                // Progress is reported only when the total size is known and positive, so 512 of
                // 2048 bytes gives 0.25.
                onUpload { sent, total -> total?.takeIf { t -> t > 0 }?.let { t -> progressUpdate(sent / t.toFloat()) } }
            }
        }
    }

    override suspend fun <T> downloadFile(file: FileReference.File, progressUpdate: (Float) -> Unit, consume: suspend (ByteReadChannel) -> T): T =
        baseUrlRotator.request {
            // Using prepareGet with execute lets consume read the body as a stream while the
            // response is open. The response is released when execute returns, so consume must
            // finish reading inside the call.
            httpClient.prepareGet {
                urlFromPath(it, "downloads", "files", file.origin.toOcto().toSerialName(), *file.path.segments())
                onDownload { received, total -> total?.takeIf { t -> t > 0 }?.let { t -> progressUpdate(received / t.toFloat()) } }
                // The caching headers ask for a fresh copy of the file on every download.
                header("Cache-Control", "no-store, no-cache")
            }.execute { response -> consume(response.bodyAsChannel()) }
        }

    override suspend fun createFolder(parent: FileReference.Folder, name: String) {
        baseUrlRotator.request {
            // New folders use the same upload endpoint, with a foldername field instead of a file
            // part.
            httpClient.submitFormWithBinaryData(
                formData = formData {
                    append("foldername", name)
                    append("path", parent.path.trim('/'))
                }
            ) {
                urlFromPath(it, "api", "files", parent.origin.toOcto().toSerialName())
            }
        }
    }

    override suspend fun deleteFile(fileObject: FileReference) {
        baseUrlRotator.request {
            httpClient.delete { urlFromPath(it, "api", "files", fileObject.origin.toOcto().toSerialName(), *fileObject.path.segments()) }
        }
    }

    override suspend fun executeFileCommand(file: FileReference, command: FileCommand) {
        // A print request becomes a select command with print set to true, so the file is selected
        // and started in one request.
        val body: OctoFileCommand = when (command) {
            is FileCommand.MoveFile -> OctoFileCommand.MoveFile(command.destination)
            is FileCommand.CopyFile -> OctoFileCommand.CopyFile(command.destination)
            is FileCommand.PrintFile -> OctoFileCommand.SelectFile(print = true)
        }
        baseUrlRotator.request {
            httpClient.post {
                urlFromPath(it, "api", "files", file.origin.toOcto().toSerialName(), *file.path.segments())
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
    }

    /**
     * Splits a path into URL segments, dropping empty ones, so "/a//b.gcode/" gives ["a",
     * "b.gcode"].
     */
    private fun String.segments() = trim('/').split("/").filter { it.isNotEmpty() }.toTypedArray()
}
