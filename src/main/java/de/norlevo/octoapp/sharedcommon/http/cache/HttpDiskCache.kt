package de.norlevo.octoapp.sharedcommon.http.cache

import io.ktor.client.plugins.cache.storage.CacheStorage

/**
 * A Ktor cache storage on disk with a size limit.
 */
interface HttpDiskCache : CacheStorage {
    val currentSize: Long
    fun cleanUp()
}
