/*
 * Keeps a disk cache of HTTP responses for a Ktor client. Response metadata is stored as JSON in a
 * settings namespace and bodies as files in a file namespace, both under an item key. The item key
 * is an MD5 hex of the URL plus its vary keys. Each URL also has an index entry that lists its
 * item keys comma-joined, so findAll and removeAll can reach every variant, and delete keeps file,
 * metadata and index in step. find, findAll, remove, removeAll and store run under one mutex;
 * store calls cleanUp inside it, which evicts entries by oldest response time until the size limit
 * holds.
 */
package de.norlevo.octoapp.sharedcommon.http.cache

import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.sharedcommon.io.FileManager
import de.norlevo.octoapp.sharedcommon.io.SettingsStore
import de.norlevo.octoapp.sharedcommon.io.settingsJson
import io.github.aakira.napier.Napier
import io.ktor.client.plugins.cache.storage.CachedResponseData
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.util.flattenEntries
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.core.toByteArray
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okio.Buffer
import okio.ByteString.Companion.toByteString
import okio.use

/**
 * Disk-backed HttpDiskCache; maxSize is a function so the limit is read again on every cleanUp,
 * and allowedContentTypes gates which responses store accepts at all.
 */
@OptIn(ExperimentalStdlibApi::class, ExperimentalTime::class)
class OkioCacheStorage(
    private val maxSize: () -> Long,
    private val allowedContentTypes: List<ContentType>,
    private val ignoreCacheHeadersAndStoreForEternity: Boolean = false,
    settingsStore: SettingsStore,
    fileManager: FileManager,
) : HttpDiskCache {

    private val tag = "OkioCacheStorage"
    private val settings = settingsStore.forNameSpace("http-cache")
    private val storage = fileManager.forNameSpace("http-cache")
    /**
     * Item keys and index keys share one settings namespace, so cleanUp tells item entries apart
     * by this prefix.
     */
    private val itemPrefix = "item:"
    private val indexPrefix = "index:"
    private val totalSizeKey = "totalSize"
    private val totalCountKey = "totalCount"
    /**
     * Kotlin's Mutex is not reentrant, which is why cleanUp, load and delete never lock and are
     * only called from code already holding it.
     */
    private val mutex = Mutex()

    override val currentSize: Long
        get() = storage.totalSize()

    /**
     * The key is built from the URL's string form, so two URLs that differ in any character,
     * including query order, get separate index entries.
     */
    private fun cacheKeyIndex(url: Url) = "$indexPrefix${"$url".encodeToByteArray().toByteString().md5().hex()}"
    /**
     * The vary map's toString is hashed together with the URL, so the map's iteration order is
     * part of the item key.
     */
    private fun cacheKeyWithVary(url: Url, varyKeys: Map<String, String>) =
        "$itemPrefix${"${"$url"}${varyKeys}".encodeToByteArray().toByteString().md5().hex()}"

    override suspend fun find(url: Url, varyKeys: Map<String, String>): CachedResponseData? = mutex.withLock {
        val cacheKeyWithVary = cacheKeyWithVary(url, varyKeys)
        load(
            cacheKeyIndex = cacheKeyIndex(url),
            cacheKeyWithVary = cacheKeyWithVary,
        )?.also {
            Napier.i("\uD83C\uDFAF  Cache hit: ${url.rawSegments.last()} (${cacheKeyWithVary})", tag = tag)
        }
    }

    override suspend fun findAll(url: Url): Set<CachedResponseData> = mutex.withLock {
        val cacheKeyIndex = cacheKeyIndex(url)
        // A missing index reads as "", which split turns into one empty key; mapNotNull drops it
        // together with any key whose metadata is gone.
        settings.getString(cacheKeyIndex(url), "")
            .split(",")
            .mapNotNull { load(cacheKeyIndex = cacheKeyIndex, cacheKeyWithVary = it) }
            .toSet()
            .also {
                if (it.isNotEmpty()) {
                    Napier.v("\uD83C\uDFAF  Cache hit: ${url.rawSegments.last()} (all vary) (${it.size})", tag = tag)
                }
            }
    }

    override suspend fun remove(url: Url, varyKeys: Map<String, String>) {
        mutex.withLock {
            delete(cacheKeyIndex(url), cacheKeyWithVary(url, varyKeys))
        }
    }

    override suspend fun removeAll(url: Url) {
        mutex.withLock {
            val cacheKeyIndex = cacheKeyIndex(url)
            // Empty entries are filtered because index strings can begin with a comma; see the
            // index update in store.
            settings.getString(cacheKeyIndex, "").split(",").filter { it.isNotEmpty() }.forEach {
                delete(cacheKeyIndex, it)
            }
            settings.remove(cacheKeyIndex)
        }
    }

    override suspend fun store(url: Url, data: CachedResponseData) {
        mutex.withLock {
            val cacheKeyIndex = cacheKeyIndex(url)
            val cacheKeyWithVary = cacheKeyWithVary(url, data.varyKeys)
            // ContentType.parse keeps parameters and contains compares by equality, so "text/html;
            // charset=utf-8" does not equal a plain "text/html" entry, and a wildcard entry
            // matches only the same wildcard header.
            val isAllowedContentType = data.headers[HttpHeaders.ContentType]?.let { ContentType.parse(it) }?.let {
                allowedContentTypes.contains(it)
            } ?: false

            if (!isAllowedContentType) {
                // Do not cache content which is not explicitly allowed
                return@withLock
            }

            try {
                // Drops any earlier body under the same item key before the new one is opened for
                // writing.
                storage.deleteCacheFile(cacheKeyWithVary)
                // Metadata and index are written before the body bytes, so if the write throws,
                // the catch below removes the metadata and unlinks the key from the index through
                // delete.
                storage.writeCacheFile(cacheKeyWithVary).use { file ->
                    // Store meta data
                    settings.putString(
                        key = cacheKeyWithVary,
                        value = settingsJson.encodeToString<CachedResponseDataDto>(
                            CachedResponseDataDto(data, cacheKeyIndex, ignoreCacheHeadersAndStoreForEternity)
                        )
                    )

                    // Store index
                    val currentLinkedKeys = settings.getString(cacheKeyIndex, "").split(",").toSet()
                    // On the first store for a URL the set read back is {""}, giving an index
                    // string like ",item:…"; readers tolerate that leading empty entry.
                    settings.putString(cacheKeyIndex, (currentLinkedKeys + cacheKeyWithVary).joinToString(","))

                    // Write file
                    file.write(0, data.body, 0, data.body.size)
                }
                Napier.v(
                    "\uD83D\uDCBE  Stored ${url.rawSegments.last()} ($cacheKeyWithVary, ${data.body.size} bytes, total size now ${storage.totalSize()} bytes",
                    tag = tag
                )
                // Runs while still holding the mutex, so eviction cannot interleave with another
                // store.
                cleanUp()
            } catch (e: Exception) {
                Napier.e("Failed to store $url ($cacheKeyWithVary, ${data.body.size} bytes)", e, tag = tag)
                delete(cacheKeyIndex, cacheKeyWithVary)
            }
        }
    }

    /**
     * Reads every item's metadata, orders it by response time from oldest, and deletes from the
     * front until the file total fits maxSize. Example: maxSize 100, items of 60 (oldest) and 50
     * bytes, total 110 and count 2; the 60-byte item goes, leaving 50 bytes and count 1, and the
     * loop stops. Unparseable metadata is logged and skipped, never evicted here.
     */
    override fun cleanUp() {
        val cachedElement = settings.keys.filter { it.startsWith(itemPrefix) }.mapNotNull { key ->
            settings.getStringOrNull(key)?.let { string ->
                try {
                    settingsJson.decodeFromString<CachedResponseDataDto>(string)
                } catch (e: Exception) {
                    Napier.e("Failed to deserialize ${CachedResponseDataDto::class.qualifiedName} from $string", e, "Settings")
                    null
                }
            }?.run {
                key to this
            }
        }.sortedBy {
            it.second.responseTime
        }.toMutableList()
        var totalSize = storage.totalSize()
        // The count guard keeps at least one file, so a single body larger than maxSize survives.
        var totalCount = storage.totalCount()
        val maxSize = maxSize()

        while (totalSize > maxSize && totalCount > 1 && cachedElement.isNotEmpty()) {
            val (key, data) = cachedElement.removeAt(0)
            // The running total is lowered by the bodySize recorded in metadata, not re-measured
            // from disk after each delete.
            totalSize -= data.bodySize
            totalCount -= 1
            Napier.v("Cache exceeds size, deleting ${data.url.toUrl().rawSegments.last()} ($key)", tag = tag)
            delete(data.cacheKeyIndex, key)
        }

        Napier.v("\uD83E\uDDF9  Cache cleaned up, total size is now $totalSize bytes with $totalCount items", tag = tag)
    }

    /**
     * Returns null without side effects when the item key has no metadata. Any failure while
     * decoding or reading deletes the entry, so a broken entry is dropped once instead of failing
     * on every lookup.
     */
    private fun load(
        cacheKeyIndex: String,
        cacheKeyWithVary: String
    ): CachedResponseData? = if (settings.hasKey(cacheKeyWithVary)) {
        try {
            val data = settings.getStringOrNull(cacheKeyWithVary)?.let { string ->
                try {
                    settingsJson.decodeFromString<CachedResponseDataDto>(string)
                } catch (e: Exception) {
                    Napier.e("Failed to deserialize ${CachedResponseDataDto::class.qualifiedName} from $string", e, "Settings")
                    null
                }
            } ?: throw IllegalStateException("Missing data for $cacheKeyWithVary")


            val body = storage.readCacheFile(cacheKeyWithVary).use { file ->
                val body = ByteArray(file.size().toInt())
                file.read(0, body, 0, body.size)
                body
            }

            data.toCachedResponseData(body)
        } catch (e: Exception) {
            Napier.e("Failed to load cacheKeyWithVary=$cacheKeyWithVary", tag = tag)
            delete(cacheKeyIndex, cacheKeyWithVary)
            null
        }
    } else {
        null
    }

    /**
     * Removes body file, metadata and index link in that order; each step runs even if the item
     * was already partly gone.
     */
    private fun delete(
        cacheKeyIndex: String,
        cacheKeyWithVary: String
    ) {
        storage.deleteCacheFile(cacheKeyWithVary)
        settings.remove(cacheKeyWithVary)

        // Update index
        val currentLinkedKeys = settings.getString(cacheKeyIndex, "").split(",").toSet()
        // The index entry is rewritten even when the set becomes empty, leaving an empty string
        // rather than removing the key.
        settings.putString(cacheKeyIndex, (currentLinkedKeys - cacheKeyWithVary).joinToString(","))
    }

    /**
     * Wipes both whole namespaces, index entries included.
     */
    override suspend fun clear() {
        storage.clear()
        settings.clear()
        Napier.i("Cache cleared", tag = tag)
    }

    /**
     * Appends the string's bytes to the buffer, followed by a newline unless newLine is false.
     */
    private fun writeString(buffer: Buffer, string: String, newLine: Boolean = true) {
        buffer.write(string.toByteArray())
        if (newLine) {
            buffer.write("\n".toByteArray())
        }
    }

    /**
     * Serialized form of one cached response; the body is kept out of it and lives in the item's
     * file.
     */
    @Serializable
    private data class CachedResponseDataDto(
        val cacheKeyIndex: String,
        val url: String,
        val statusCode: Int,
        val statusCodeDescription: String,
        val requestTime: Instant,
        val responseTime: Instant,
        val version: String,
        val versionMajor: Int,
        val versionMinor: Int,
        val expires: Instant,
        val headers: Map<String, String>,
        val varyKeys: Map<String, String>,
        val bodySize: Int,
    ) {
        /**
         * Builds the stored form from a Ktor response, recording which index key owns it so
         * cleanUp can unlink it later.
         */
        constructor(
            data: CachedResponseData,
            indexId: String,
            ignoreCacheHeadersAndStoreForEternity: Boolean
        ) :
                this(
                    cacheKeyIndex = indexId,
                    url = data.url.toString(),
                    statusCode = data.statusCode.value,
                    statusCodeDescription = data.statusCode.description,
                    requestTime = Instant.fromEpochMilliseconds(data.requestTime.timestamp),
                    responseTime = Instant.fromEpochMilliseconds(data.responseTime.timestamp),
                    version = data.version.name,
                    versionMajor = data.version.major,
                    versionMinor = data.version.minor,
                    expires = if (ignoreCacheHeadersAndStoreForEternity) {
                        // With eternal storage, expiry is pushed to the far future whatever the
                        // server sent.
                        Instant.DISTANT_FUTURE
                    } else {
                        Instant.fromEpochMilliseconds(data.expires.timestamp)
                    },
                    headers = data.headers.flattenEntries().toMap().toMutableMap().apply {
                        if (ignoreCacheHeadersAndStoreForEternity) {
                            // Rewrites the stored headers to a long-lived immutable Cache-Control
                            // and drops Expires, so the cached copy reads as fresh when served
                            // again.
                            put(HttpHeaders.CacheControl, "public, max-age=31556952, immutable")
                            remove(HttpHeaders.Expires)
                        }
                    },
                    varyKeys = data.varyKeys,
                    bodySize = data.body.size
                )

        /**
         * Rebuilds the Ktor response from stored fields, with the body read from disk by load.
         */
        fun toCachedResponseData(body: ByteArray) = CachedResponseData(
            url = url.toUrl(),
            statusCode = HttpStatusCode(statusCode, statusCodeDescription),
            requestTime = GMTDate(requestTime.toEpochMilliseconds()),
            responseTime = GMTDate(responseTime.toEpochMilliseconds()),
            version = HttpProtocolVersion.fromValue(version, versionMajor, versionMinor),
            expires = GMTDate(expires.toEpochMilliseconds()),
            headers = HeadersBuilder().also { builder ->
                headers.forEach { (k, v) -> builder.append(k, v) }
            }.build(),
            varyKeys = varyKeys,
            body = body,
        )
    }

    @Serializable
    private data class UrlIndexDto(
        val linkedKeys: Set<String> = emptySet()
    )

    companion object {
        /**
         * Image content types that callers can pass as allowedContentTypes.
         */
        val MediaTypes = listOf(
            ContentType.Image.Any,
            ContentType.Image.PNG,
            ContentType.Image.JPEG,
            ContentType.Image.GIF,
            ContentType.Image.SVG
        )
    }
}
