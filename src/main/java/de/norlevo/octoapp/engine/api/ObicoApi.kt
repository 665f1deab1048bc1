package de.norlevo.octoapp.engine.api

interface ObicoApi {
    suspend fun getPrintPrediction(): PrintPrediction

    /**
     * Obico's failure prediction for the running print, normalized to 0 (fine) to 1 (failing).
     */
    data class PrintPrediction(val normalized: Float)
}
