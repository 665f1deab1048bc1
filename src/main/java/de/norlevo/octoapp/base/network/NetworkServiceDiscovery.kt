package de.norlevo.octoapp.base.network

import de.norlevo.octoapp.base.data.models.NetworkService

/**
 * Looks for printers on the local network and reports each one found to the callback, until the
 * calling coroutine is cancelled.
 */
interface NetworkServiceDiscovery {
    suspend fun discover(callback: (NetworkService) -> Unit)
}
