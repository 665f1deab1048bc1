/*
 * Reads OctoPrint's system info and command list and runs a system command, each as one call
 * through baseUrlRotator.request. Commands come back grouped and are flattened into one list.
 * executeSystemCommand builds its path from the source and action of such a listed command.
 */
package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.SystemApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.system.SystemCommand
import de.norlevo.octoapp.engine.models.system.SystemCommandList
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.engine.octoprint.dto.system.OctoSystemCommand
import de.norlevo.octoapp.engine.octoprint.dto.system.OctoSystemInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post

internal class OctoSystemApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : SystemApi {
    override suspend fun getSystemInfo(): SystemInfo = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "system", "info") }.body<OctoSystemInfo>()
    }.info.let {
        // Only generatedAt, printerFirmware and safeMode come from the response; every other field
        // keeps the default of SystemInfo.OctoPrint().
        SystemInfo.OctoPrint().copy(generatedAt = it.generatedAt, printerFirmware = it.printerFirmware, safeMode = it.safeMode)
    }

    /**
     * OctoPrint lists the commands by source ("core", "custom").
     */
    override suspend fun getSystemCommands() = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "system", "commands") }.body<Map<String, List<OctoSystemCommand>>>()
    }.values.flatten().map {
        SystemCommand(name = it.name, source = it.source, action = it.action, confirmation = it.confirm)
    }.let { SystemCommandList(it) }

    override suspend fun executeSystemCommand(command: SystemCommand) {
        baseUrlRotator.request {
            // The path is api/system/commands/<source>/<action>, for example core and shutdown.
            // The POST has no body and its response is not read.
            httpClient.post { urlFromPath(it, "api", "system", "commands", command.source, command.action) }
        }
    }
}
