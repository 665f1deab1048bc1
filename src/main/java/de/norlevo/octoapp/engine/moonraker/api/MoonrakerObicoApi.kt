package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.ObicoApi
import de.norlevo.octoapp.engine.api.getObicoPrintPrediction
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.octoprint.dto.plugins.spaghettidetective.ObicoCamFrame
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

/**
 * Obico's failure detection, which needs the printer to be reached through an Obico tunnel.
 */
class MoonrakerObicoApi(
    @Suppress("unused") private val requestHandler: MoonrakerRequestHandler,
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : ObicoApi {

    /**
     * No prediction is available to the app from Moonraker itself: it is asked from the Obico
     * tunnel; without one this tells so, which ends the print confidence polling.
     */
    override suspend fun getPrintPrediction(): ObicoApi.PrintPrediction = baseUrlRotator.request { httpClient.getObicoPrintPrediction(it) }

    /**
     * The tunnel answers `_tsd_/webcam/<index>` itself instead of handing it to the printer.
     */
    override suspend fun getObicoCamFrame(camIndex: Int): ObicoCamFrame = baseUrlRotator.request { base ->
        engineJson.decodeFromString(ObicoCamFrame.serializer(), httpClient.get { urlFromPath(base, "_tsd_", "webcam", camIndex.toString()) }.bodyAsText())
    }
}
