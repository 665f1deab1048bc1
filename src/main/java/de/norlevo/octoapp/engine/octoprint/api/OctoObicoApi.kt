package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.ObicoApi
import de.norlevo.octoapp.engine.api.getObicoPrintPrediction
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.octoprint.dto.plugins.spaghettidetective.ObicoCamFrame
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * As for Moonraker, the prediction and the webcam frames come from the Obico tunnel the printer is
 * reached through, which answers `_tsd_/...` itself.
 */
internal class OctoObicoApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : ObicoApi {
    override suspend fun getPrintPrediction(): ObicoApi.PrintPrediction = baseUrlRotator.request { httpClient.getObicoPrintPrediction(it) }
    override suspend fun getObicoCamFrame(camIndex: Int): ObicoCamFrame = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "_tsd_", "webcam", camIndex.toString()) }.body<ObicoCamFrame>()
    }
}
