/*
 * Reports Centauri 2 system info. The firmware string is built from the machine model and serial
 * number in the last status, and the capability list holds timelapse and OctoEverywhere. No system
 * commands are offered: the command list is empty and executing one always throws.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.SystemApi
import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection
import de.norlevo.octoapp.engine.models.system.SystemCommand
import de.norlevo.octoapp.engine.models.system.SystemCommandList
import de.norlevo.octoapp.engine.models.system.SystemInfo

class Centauri2SystemApi(
    private val connection: Centauri2Connection,
) : SystemApi {

    /**
     * An empty list, so callers have no commands to show or run.
     */
    override suspend fun getSystemCommands(): SystemCommandList = SystemCommandList()

    /**
     * The firmware text comes from a string template. A model "M1" with a null serial number gives
     * "Centauri 2 M1 (null)".
     */
    override suspend fun getSystemInfo() = SystemInfo.Centauri2().copy(
        printerFirmware = connection.eventHandler.withLastEventsReceived("Centauri2SystemApi") { _, status ->
            "Centauri 2 ${status.attributes.machineModel} (${status.attributes.sn})"
        },
        printerFirmwareFamily = SystemInfo.FirmwareFamily.Centauri2,
        interfaceType = SystemInfo.Interface.Centauri2,
        capabilities = listOf(
            SystemInfo.Capability.Timelapse,
            SystemInfo.Capability.OctoEverywhere,
        )
    )

    /**
     * Any command, whatever its content, ends in an exception, so callers must not route commands
     * here.
     */
    override suspend fun executeSystemCommand(command: SystemCommand) {
        throw IllegalStateException("System commands not supported on Centauri 2")
    }
}
