package de.norlevo.octoapp.base.network.dnssd

import java.net.InetAddress
import kotlin.time.Duration

/**
 * DNS service discovery (mDNS): finds the services of a type on the local network.
 */
interface DnsSd {

    /**
     * Reports each service of [type] (like "_octoprint._tcp") found within [timeout].
     */
    suspend fun discover(type: String, timeout: Duration, callback: (Service) -> Unit)

    data class Service(
        val name: String,
        val host: InetAddress,
        val hostname: String,
        val port: Int,
        val attributes: Map<String, String>,
    )
}
