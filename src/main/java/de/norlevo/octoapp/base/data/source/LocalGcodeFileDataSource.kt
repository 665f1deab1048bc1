package de.norlevo.octoapp.base.data.source

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.gcode.Gcode
import de.norlevo.octoapp.sharedcommon.io.FileManager
import java.io.OutputStream
import okio.buffer

/**
 * G-code files kept on the device for the preview, under a key per printer and file version; the
 * oldest go once the cache grows over the preferences' G-code cache size.
 */
class LocalGcodeFileDataSource(
    private val files: FileManager.NameSpace,
    private val preferences: OctoPreferences,
) : GcodeFileDataSource {

    private val sizeCheck = LocalCacheSizeCheck(
        tag = "LocalGcodeFileDataSource",
        getCacheLimit = { preferences.gcodeCacheSize },
        files = files,
        getCachedFileKeys = files::list,
        getMetadata = { key -> files.metadataOrNull(key)?.lastModifiedAtMillis },
        canDelete = { true },
        onDelete = { files.deleteCacheFile(it) },
    )

    fun contains(key: String) = files.exists(key)

    // Lines with their line ends, so that the moves know their byte offsets in the file
    fun loadFile(key: String): Gcode = files.readCacheFile(key).use { handle ->
        handle.source().buffer().use { source ->
            val lines = generateSequence { source.indexOf('\n'.code.toByte()).let { end -> if (end < 0) source.readUtf8().ifEmpty { null } else source.readUtf8(end + 1) } }
            Gcode.parse(lines, preferences.detectLayersFromSlicer)
        }
    }

    // A failed write leaves no partial file behind
    suspend fun storeFile(key: String, write: suspend (OutputStream) -> Unit) {
        try {
            files.writeCacheFile(key).use { handle -> handle.sink().buffer().outputStream().use { write(it) } }
        } catch (e: Throwable) {
            files.deleteCacheFile(key)
            throw e
        }
        sizeCheck.checkSize()
    }
}
