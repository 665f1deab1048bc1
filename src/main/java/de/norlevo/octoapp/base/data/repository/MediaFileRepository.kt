/*
 * Stores downloaded media bytes on disk in three namespaces and serves them back by key. Keys
 * become file names through a hash, so callers only ever pass keys. Ordinary files go to a private
 * cache that LocalCacheSizeCheck trims to the preferred size, using each file's last access time.
 * Files added as eternal go to a separate namespace that the check never scans, and lookups look
 * there first. The public namespace holds one copy of a file for sharing and is emptied on start
 * and before each new share.
 */
package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.source.LocalCacheSizeCheck
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.sharedcommon.ext.formatAsFileSize
import de.norlevo.octoapp.sharedcommon.io.FileManager
import io.github.aakira.napier.Napier
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.launch
import okio.BufferedSource
import okio.Path
import okio.buffer
import kotlin.math.absoluteValue

class MediaFileRepository(
    fileManager: FileManager,
    val preferences: OctoPreferences,
) {

    private val tag = "MediaFileRepository"
    private val privateFiles = fileManager.forNameSpace("media-files")
    private val eternalFiles = fileManager.forNameSpace("eternal-media-files")
    private val publicFiles = fileManager.forNameSpace("public")

    val totalSize get() = privateFiles.totalSize()
    /**
     * Every private file may be evicted; the limit is read from preferences on each check, so a
     * changed setting applies at the next check.
     */
    private val sizeCheck = LocalCacheSizeCheck(
        tag = "MediaFileRepository",
        getCacheLimit = { preferences.mediaCacheSize },
        files = privateFiles,
        getCachedFileKeys = privateFiles::list,
        getMetadata = { key -> privateFiles.metadataOrNull(key)?.lastAccessedAtMillis },
        canDelete = { true },
        onDelete = { privateFiles.deleteCacheFile(it) },
    )

    /**
     * Eternal files are kept here.
     */
    fun clear() {
        privateFiles.clear()
        publicFiles.clear()
    }

    suspend fun checkCacheSize() {
        sizeCheck.checkSize()
    }

    suspend fun addFile(key: String, source: ByteReadChannel, eternal: Boolean = false) {
        val fileManager = if (eternal) eternalFiles else privateFiles
        try {
            Napier.i("Adding file $key (${getCacheFileName(key)})", tag = tag)
            var byteCount = 0L
            // The sink appends, so any old file under this name is removed first or the new bytes
            // would be added after the old ones.
            fileManager.deleteCacheFile(getCacheFileName(key))
            fileManager.writeCacheFile(getCacheFileName(key)).appendingSink().buffer().use { sink ->
                val buffer = ByteArray(8 * 1024)
                do {
                    // Suspends until the channel has bytes or is closed, so the read below does
                    // not spin on an empty channel.
                    source.awaitContent(buffer.size)
                    // Returns -1 at end of stream; the value is clamped to 0 for counting and
                    // writing, and the loop then stops.
                    val count = source.readAvailable(buffer, 0, buffer.size)
                    byteCount += count.coerceAtLeast(0)
                    sink.write(buffer, 0, count.coerceAtLeast(0))
                } while (count > 0)
            }
            Napier.i("File $key added with ${byteCount.formatAsFileSize()} (${getCacheFileName(key)})", tag = tag)
        } catch (e: Exception) {
            Napier.e("Failed to add file $key (${getCacheFileName(key)})", e, tag = tag)
            // Drops the partial file so isCached does not report a truncated entry.
            fileManager.deleteCacheFile(getCacheFileName(key))
            throw e
        } finally {
            // Runs after every add, even an eternal one, though only the private namespace is
            // trimmed.
            checkCacheSize()
        }
    }

    fun isCached(key: String) = privateFiles.exists(getCacheFileName(key)) || eternalFiles.exists(getCacheFileName(key))

    fun getFilePath(key: String) = when {
        eternalFiles.exists(getCacheFileName(key)) -> eternalFiles.getPath(getCacheFileName(key))
        privateFiles.exists(getCacheFileName(key)) -> privateFiles.getPath(getCacheFileName(key))
        else -> null
    }

    suspend fun readFile(key: String, block: suspend (BufferedSource) -> Unit) {
        // If the key exists in neither namespace, the private one is used.
        val fileManager = if (eternalFiles.exists(getCacheFileName(key))) eternalFiles else privateFiles

        Napier.i("Reading $key (${getCacheFileName(key)})", tag = tag)
        fileManager.readCacheFile(getCacheFileName(key)).source().buffer().use {
            block(it)
        }
    }

    suspend fun prepareFileForPublicSharing(key: String, name: String): Path {
        try {
            Napier.i("Preparing file for public sharing: $key -> $name (${getCacheFileName(key)})", tag = tag)
            // Clearing first leaves only the most recently shared file in the public namespace.
            publicFiles.clear()
            publicFiles.writeCacheFile(name).appendingSink().use { sink ->
                readFile(key) {
                    it.readAll(sink)
                }
                sink.flush()
            }
            Napier.i("File $key (${getCacheFileName(key)}) is ready", tag = tag)
            return publicFiles.getPath(name)
        } catch (e: Exception) {
            Napier.e("Failed to prepare file for sharing $key (${getCacheFileName(key)})", e, tag = tag)
            publicFiles.clear()
            throw e
        }
    }

    /**
     * For example, a key whose hashCode is -42 is stored as "42".
     */
    private fun getCacheFileName(key: String) = key.hashCode().absoluteValue.toString()

    init {
        // Runs in the background at construction, removing earlier shared copies and trimming the
        // cache.
        appScope.launch {
            publicFiles.clear()
            checkCacheSize()
        }
    }
}
