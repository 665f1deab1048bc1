/*
 * Zero-argument callback that calls the adapter's disconnectIfNotNeeded when invoked.
 */
package de.norlevo.octoapp.engine.moonraker.connection

internal class RequestHandlerDisconnect(private val receiver: MoonrakerConnection.TransportAdapter) : () -> Unit by {
    receiver.disconnectIfNotNeeded()
}
