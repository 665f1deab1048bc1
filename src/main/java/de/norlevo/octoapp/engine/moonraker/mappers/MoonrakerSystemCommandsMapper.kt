package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.system.SystemCommand
import de.norlevo.octoapp.engine.models.system.SystemCommandList
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSystemInfo
import de.norlevo.octoapp.engine.moonraker.ext.convertToMoonrakerComponentLabel
import de.norlevo.octoapp.sharedcommon.utils.getString

/**
 * A restart for each service the host lets Moonraker manage, then reboot and shutdown of the host.
 * The actions are run by MoonrakerSystemApi.executeSystemCommand.
 */
internal fun MoonrakerSystemInfo.mapCommands() = SystemCommandList(
    commands = systemInfo?.availableServices.orEmpty().map { service ->
        SystemCommand(
            name = getString("moonraker___restart_service", service.convertToMoonrakerComponentLabel()),
            source = "service",
            action = "machine.services.restart/$service",
        )
    } + listOf(
        SystemCommand(
            name = getString("moonraker___reboot_host"),
            source = "host",
            action = "machine.reboot",
            confirmation = getString("moonraker___reboot_host_confirmation"),
        ),
        SystemCommand(
            name = getString("moonraker___shutdown_host"),
            source = "host",
            action = "machine.shutdown",
            confirmation = getString("moonraker___shutdown_host_confirmation"),
        ),
    )
)
