/*
 * Defines a DNS resolver that can also be given resolved addresses, along with a no-op instance
 * and a serializable cache entry.
 */
package de.norlevo.octoapp.base.network

import de.norlevo.octoapp.sharedcommon.http.config.Dns
import kotlinx.serialization.Serializable
import kotlin.time.Instant

interface CachedDns : Dns {

    companion object {
        /**
         * Placeholder whose lookup always throws IllegalStateException and whose addCacheEntry
         * discards every entry.
         */
        val Noop = object : CachedDns {
            override fun lookup(hostname: String) = error("This DNS can't be used")
            override fun addCacheEntry(entry: Entry) = Unit
        }
    }

    fun addCacheEntry(entry: Entry)

    @Serializable
    data class Entry(
        val hostname: String,
        val resolvedIpString: List<String>,
        val validUntil: Instant = Instant.DISTANT_FUTURE,
    )
}
