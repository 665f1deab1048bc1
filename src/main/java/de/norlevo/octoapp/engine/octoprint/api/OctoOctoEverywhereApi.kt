/*
 * Reads the OctoEverywhere plugin's info with one GET and turns it into the engine's
 * OctoEverywhereStatus.
 */
package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.OctoEverywhereApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.remote.OctoEverywhereStatus
import de.norlevo.octoapp.engine.octoprint.dto.plugins.octoeverywhere.OctoEverywhereInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * The OctoEverywhere plugin tells its version and printer id.
 */
internal class OctoOctoEverywhereApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : OctoEverywhereApi {
    /**
     * The request runs inside baseUrlRotator.request, which hands the block a base URL as it. Of
     * the decoded OctoEverywhereInfo, only version and printerId are kept.
     */
    override suspend fun getInfo() = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "plugin", "octoeverywhere") }.body<OctoEverywhereInfo>()
    }.let { OctoEverywhereStatus(pluginVersion = it.version, printerId = it.printerId) }
}
