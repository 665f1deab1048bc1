package de.norlevo.octoapp.base.data.source

import de.norlevo.octoapp.sharedcommon.ext.formatAsFileSize
import de.norlevo.octoapp.sharedcommon.io.FileManager
import io.github.aakira.napier.Napier

/**
 * Keeps a cache below its limit: while [files] hold more than [getCacheLimit] bytes, the file
 * accessed longest ago that [canDelete] allows is removed through [onDelete]. Files without
 * metadata count as accessed longest ago.
 */
class LocalCacheSizeCheck(
    private val tag: String,
    private val getCacheLimit: () -> Long,
    private val files: FileManager.NameSpace,
    private val getCachedFileKeys: () -> List<String>,
    private val getMetadata: (String) -> Long?,
    private val canDelete: (String) -> Boolean,
    private val onDelete: (String) -> Unit,
) {

    suspend fun checkSize() {
        val limit = getCacheLimit()
        val candidates = getCachedFileKeys()
            .filter(canDelete)
            .sortedBy { getMetadata(it) ?: Long.MIN_VALUE }
            .toMutableList()

        while (files.totalSize() > limit && candidates.isNotEmpty()) {
            val key = candidates.removeAt(0)
            Napier.i(tag = tag, message = "Cache above ${limit.formatAsFileSize()}, deleting $key")
            onDelete(key)
        }
    }
}
