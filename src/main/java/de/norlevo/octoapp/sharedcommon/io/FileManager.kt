/*
 * Hands out NameSpace views, each a folder under the platform cache directory, for reading,
 * writing, listing, sizing and deleting files by name on Okio's system file system. Only
 * writeCacheFile creates the folder. On a namespace never written, list returns empty and
 * readCacheFile fails in Okio.
 */
package de.norlevo.octoapp.sharedcommon.io

import de.norlevo.octoapp.sharedcommon.Platform
import okio.FileHandle
import okio.FileMetadata
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Files in the app's cache directory, one folder per namespace.
 */
class FileManager(private val platform: Platform) {

    private val fileSystem = FileSystem.SYSTEM

    /**
     * The folder is not created here.
     */
    fun forNameSpace(nameSpace: String) = NameSpace(platform.cacheDirectory.toPath() / nameSpace)

    inner class NameSpace(private val directory: Path) {

        private fun ensureDirectory() = fileSystem.createDirectories(directory)

        fun getPath(name: String): Path = directory / name

        fun exists(name: String) = fileSystem.exists(getPath(name))

        // listOrNull gives null for a missing folder, which becomes an empty list.
        fun list(): List<String> = fileSystem.listOrNull(directory)?.map { it.name } ?: emptyList()

        fun metadataOrNull(name: String): FileMetadata? = fileSystem.metadataOrNull(getPath(name))

        // A file without readable metadata or size counts as 0: sizes 10, 20 and unknown sum to
        // 30.
        fun totalSize(): Long = list().sumOf { metadataOrNull(it)?.size ?: 0L }

        fun totalCount(): Int = list().size

        fun readCacheFile(name: String): FileHandle = fileSystem.openReadOnly(getPath(name))

        fun writeCacheFile(name: String): FileHandle {
            // The folder must exist before the file can be opened, so the first write works.
            ensureDirectory()
            return fileSystem.openReadWrite(getPath(name))
        }

        // Deleting an absent file is not an error.
        fun deleteCacheFile(name: String) = fileSystem.delete(getPath(name), mustExist = false)

        // Removes the folder with all its files; the next write recreates it.
        fun clear() = fileSystem.deleteRecursively(directory, mustExist = false)
    }
}
