package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.ObicoApi
import de.norlevo.octoapp.engine.api.getObicoPrintPrediction
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.sharedcommon.exceptions.obico.ObicoTunnelNotFoundException
import io.ktor.client.HttpClient

/**
 * As for Moonraker, the prediction comes from the Obico tunnel the printer is reached through.
 */
internal class OctoObicoApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : ObicoApi {
    override suspend fun getPrintPrediction(): ObicoApi.PrintPrediction = baseUrlRotator.request { httpClient.getObicoPrintPrediction(it) }
    override suspend fun getObicoCamFrame(camIndex: Int): ObicoApi.CamFrame = throw ObicoTunnelNotFoundException()
}
