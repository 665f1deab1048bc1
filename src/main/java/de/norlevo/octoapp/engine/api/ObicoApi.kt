package de.norlevo.octoapp.engine.api

import kotlinx.serialization.Serializable

interface ObicoApi {
    suspend fun getPrintPrediction(): PrintPrediction

    /**
     * The latest frame Obico holds of webcam [camIndex], asked through the Obico tunnel.
     */
    suspend fun getObicoCamFrame(camIndex: Int): CamFrame

    /**
     * Obico's failure prediction for the running print, normalized to 0 (fine) to 1 (failing).
     */
    data class PrintPrediction(val normalized: Float)

    /**
     * The URL of the frame's JPEG; null while Obico is not watching the printer.
     */
    @Serializable
    data class CamFrame(val snapshot: String? = null)
}
