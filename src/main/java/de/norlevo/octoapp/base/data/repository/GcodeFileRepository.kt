package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.data.source.GcodeFileDataSource.LoadState
import de.norlevo.octoapp.base.data.source.LocalGcodeFileDataSource
import de.norlevo.octoapp.base.data.source.RemoteGcodeFileDataSource
import de.norlevo.octoapp.engine.models.files.FileReference
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

/**
 * The G-code files of the preview, from the device or the printer: a file not cached yet is
 * downloaded (with its progress) into the cache, unless it is large and large downloads are not
 * allowed, and then parsed.
 */
class GcodeFileRepository(
    private val localDataSource: LocalGcodeFileDataSource,
    private val remoteDataSource: RemoteGcodeFileDataSource,
) {

    fun loadFile(instanceId: String, file: FileReference.File, allowLarge: Boolean): Flow<LoadState> = channelFlow {
        // Another version of the file (date, size) is another cache entry
        val key = MessageDigest.getInstance("SHA-1")
            .digest("$instanceId/${file.origin}/${file.path}/${file.date}/${file.size}".encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
        if (!localDataSource.contains(key)) {
            val size = file.size ?: 0
            if (!allowLarge && size > LargeFileSize) {
                send(LoadState.FailedLargeFileDownloadRequired(size))
                return@channelFlow
            }
            localDataSource.storeFile(key) { output ->
                remoteDataSource.downloadFile(instanceId, file, output) { trySend(LoadState.Loading(it)) }
            }
        }
        send(LoadState.Loaded(localDataSource.loadFile(key)))
    }.catch {
        emit(LoadState.Failed(it))
    }.flowOn(Dispatchers.IO)

    private companion object {
        const val LargeFileSize = 50L * 1024 * 1024
    }
}
