/*
 * Describes the file operations a printer backend offers: listing files per origin, fetching one
 * entry, uploading and downloading with progress callbacks, creating folders, deleting entries and
 * running file commands.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.commands.FileCommand
import de.norlevo.octoapp.engine.models.files.FileList
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.models.files.PrintStartSettings
import io.ktor.client.request.forms.InputProvider
import io.ktor.utils.io.ByteReadChannel

interface FilesApi {

    suspend fun getAllFiles(origin: FileOrigin): FileList

    suspend fun getFile(origin: FileOrigin, path: String, isDirectory: Boolean): FileObject

    suspend fun uploadFile(parent: FileReference.Folder, input: InputProvider, name: String, progressUpdate: (Float) -> Unit)

    /**
     * The open byte channel is handed to consume, and whatever consume returns becomes the result;
     * progressUpdate defaults to doing nothing.
     */
    suspend fun <T> downloadFile(
        file: FileReference.File,
        progressUpdate: (Float) -> Unit = {},
        consume: suspend (ByteReadChannel) -> T
    ): T

    suspend fun createFolder(parent: FileReference.Folder, name: String)

    suspend fun deleteFile(fileObject: FileReference)

    suspend fun executeFileCommand(file: FileReference, command: FileCommand)

    /**
     * By default this ignores fileObject and returns PrintStartSettings built from its default
     * arguments, so implementers override it only when they have per-file settings.
     */
    suspend fun getPrintStartSettings(fileObject: FileReference.File) = PrintStartSettings()
}
