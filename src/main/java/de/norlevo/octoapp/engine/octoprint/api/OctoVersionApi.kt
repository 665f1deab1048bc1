/*
 * Fetches OctoPrint's api/version and renames its api, server and text fields to the engine's
 * apiVersion, serverVersion and serverVersionText.
 */
package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.VersionApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.version.VersionInfo
import de.norlevo.octoapp.engine.octoprint.dto.version.OctoVersionInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

internal class OctoVersionApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : VersionApi {
    /**
     * Each call makes one GET through baseUrlRotator.request; nothing is cached here.
     */
    override suspend fun getVersion(): VersionInfo = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "version") }.body<OctoVersionInfo>()
    }.let { VersionInfo(apiVersion = it.api, serverVersion = it.server, serverVersionText = it.text) }
}
