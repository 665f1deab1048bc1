/*
 * Answers system queries for a Centauri printer connection. getSystemInfo builds the info from the
 * latest status event held by the connection's event handler. The command list carries only its
 * constructor defaults, and executing any command throws.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.SystemApi
import de.norlevo.octoapp.engine.centauri.connection.CentauriConnection
import de.norlevo.octoapp.engine.models.system.SystemCommand
import de.norlevo.octoapp.engine.models.system.SystemCommandList
import de.norlevo.octoapp.engine.models.system.SystemInfo

internal class CentauriSystemApi(
    private val connection: CentauriConnection,
) : SystemApi {

    /**
     * No arguments are passed, so callers get whatever commands SystemCommandList holds by
     * default.
     */
    override suspend fun getSystemCommands(): SystemCommandList = SystemCommandList(
    )

    /**
     * The firmware text comes from the latest received status event, e.g. "Elegoo <machineName>
     * (<mainboardId>)". Fields not set here keep the Centauri() defaults.
     */
    override suspend fun getSystemInfo() = SystemInfo.Centauri().copy(
        printerFirmware = connection.eventHandler.withLastEventsReceived("CentauriSystemApi") { _, status ->
            "Elegoo ${status.attributes.machineName} (${status.attributes.mainboardId})"
        },
        printerFirmwareFamily = SystemInfo.FirmwareFamily.Sdcp,
        interfaceType = SystemInfo.Interface.Centauri,
    )

    /**
     * Every call fails with IllegalStateException, whatever command is passed.
     */
    override suspend fun executeSystemCommand(command: SystemCommand) {
        throw IllegalStateException("Unable to execute system command, not implemented")
    }
}
