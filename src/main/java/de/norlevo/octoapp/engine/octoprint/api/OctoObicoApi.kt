package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.ObicoApi
import de.norlevo.octoapp.sharedcommon.exceptions.obico.ObicoTunnelNotFoundException

/**
 * As for Moonraker, no prediction is available from the server itself without an Obico tunnel.
 */
internal class OctoObicoApi : ObicoApi {
    override suspend fun getPrintPrediction(): ObicoApi.PrintPrediction = throw ObicoTunnelNotFoundException()
    override suspend fun getObicoCamFrame(camIndex: Int): ObicoApi.CamFrame = throw ObicoTunnelNotFoundException()
}
