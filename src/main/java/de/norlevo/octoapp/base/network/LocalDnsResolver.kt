package de.norlevo.octoapp.base.network

import java.net.InetAddress
import kotlin.time.Clock

/**
 * Resolves host names through the system, preferring entries added for hosts the system can't
 * resolve itself (as local network discovery finds them) while they are valid.
 */
class LocalDnsResolver : CachedDns {

    private val entries = mutableMapOf<String, CachedDns.Entry>()

    override fun addCacheEntry(entry: CachedDns.Entry) = synchronized(entries) {
        entries[entry.hostname.lowercase()] = entry
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val entry = synchronized(entries) { entries[hostname.lowercase()] }?.takeIf { it.validUntil > Clock.System.now() }
        return entry?.resolvedIpString?.map { InetAddress.getByName(it) } ?: InetAddress.getAllByName(hostname).toList()
    }
}
